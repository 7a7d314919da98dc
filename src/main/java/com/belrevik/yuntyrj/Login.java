/*
 * Runs the login screen. Saved accounts live in the "ulist" preferences, and ulist holds them in
 * memory: getuserlist rebuilds it, checkuser and the checkbox listener change it, and save_ulist
 * writes it back. The login button builds a request URL and hands it to the http object on a
 * worker thread. The reply arrives in http.getmsg, is decoded by jiemi with the hash from getsa as
 * key, and goes to checkupdate, which shows a one-time notice, offers an update, or calls loginin
 * to start Main2Activity. An in-app update goes through DownloadManager, whose manager and
 * downloadId are kept so downloadCompleteReceiver can later call installApk.
 */
package com.belrevik.yuntyrj;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Handed to Main2Activity by loginin as the default package name.
     */
    public static final String pack_game="";
    /**
     * Set in onCreate from the launching intent and compared in checkupdate with the version the
     * server reports; being static, the title text and every instance read the same value.
     */
    public static double ver;  //app的版本号

    /**
     * In-memory copy of the saved accounts, where index i holds the entry stored under key suffix
     * i+1; getuserlist always replaces it with a new list.
     */
    public ArrayList<U_data> ulist=null;
    /**
     * Shared by showpopu and show_update, so the http callback's dismiss closes whichever of the
     * two was shown last.
     */
    private PopupWindow popupWindow =new PopupWindow();//显示网络等待
    private PopupWindow popupWindow1 =new PopupWindow();//显示首次提示
    public static final String PACKAGE_WECHAT = "com.tencent.mm"; //微信的包名、
    public static final String PACKAGE_MOBILE_QQ = "com.tencent.mobileqq"; //qq的包名
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    public long lastBack=0;     //用于存储返回键按下的时间
    /**
     * Appended as the last part of the login URL and passed to Main2Activity; when it is 0 the
     * login button only shows a dialog and sends nothing.
     */
    public int qz=1;   //登陆模式
    public DownloadManager manager;
    /**
     * Id returned by DownloadManager.enqueue; the completion receiver installs only the download
     * whose id matches, so other finished downloads are ignored.
     */
    public long downloadId=0;
    /**
     * Requested together in check_quanxian, although only the write permission is checked there.
     */
    private  String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Puts the chosen name into edt1, then searches ulist for the first entry with exactly that
     * name and copies its two passwords into edt2 and edt3. Any exception, such as ulist still
     * being null or the view not being a TextView, is caught and ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //已有用户列表的时候,选择用户时自动加载信息。
        try{
            String username=((TextView)view).getText().toString();
            EditText edit=(EditText)findViewById(R.id.edt1);
            edit.setText(username);
            EditText edit2=(EditText)findViewById(R.id.edt2);
            EditText edit3=(EditText)findViewById(R.id.edt3);
            // The index is saved as a decimal string so it can be read back with Integer.parseInt.
            writetag("",""+position);//记录当前位置
            Log.v("ulist",""+ulist.size());
            // If no entry matches, edt2 and edt3 keep whatever text they had before.
            for(int i=0;i<ulist.size();i++){
                U_data item=ulist.get(i);
                if(item.username.equals(username)){
                    edit2.setText(item.userpwd);
                    edit3.setText(item.guapwd);
                    break;
                }
            }
        }
        catch (Exception e){

        }
    }


    /**
     * One saved account; each field maps to one preference key per index in save_ulist and
     * getuserlist.
     */
    public class U_data{
        public String username;
        public String userpwd;
        public String guapwd;
        public String type;
    }
    /**
     * Rebuilds ulist from preferences. ucount gives how many entries exist, and for each n from 1
     * to ucount the keys userN, N, gpwdN and typeN supply the fields; gettag turns a missing key
     * into an empty string. Then it refills the spinner with the names in the same order and
     * restores a stored selection. ucount must hold a decimal integer, because Integer.parseInt
     * reads it unchecked.
     */
    public void getuserlist(Boolean b){
        //从本地得到用户列表
        if(ulist!=null){  //如果当前已经有用户列表对象
            // Clearing the old list before replacing it also empties it for any code still holding
            // the previous reference.
            ulist.clear();
            ulist=null;
        }
        ulist=new ArrayList<U_data>();
        String count=gettag("ucount");
        int total=0;
        if(!count.isEmpty()){
            total=Integer.parseInt(count);
        }
        // Example: with ucount "2", user1/1/gpwd1/type1 become ulist[0] and user2/2/gpwd2/type2
        // become ulist[1].
        for(int i=1;i<=total;i++){   //加载列表到ulist
            String username=gettag("user"+i);
            String userpwd=gettag(""+i);
            String gp=gettag("gpwd"+i);
            String type=gettag("type"+i);
            U_data item=new U_data();
            item.username=username; item.userpwd=userpwd;item.guapwd =gp; item.type=type;
            ulist.add(item);
        }

        //加载列表到界面
        Spinner spi=(Spinner)findViewById(R.id.spi2);
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item);
        for(int i=0;i<ulist.size();i++){
            adapter.add(ulist.get(i).username);
        }
        spi.setAdapter(adapter);
        String i=gettag("");   //得到曾经记录过的位置
        if(!i.isEmpty()){
            int pos=Integer.parseInt(i);
            // A stored index that is no longer below the spinner count, for example after accounts
            // were removed, is skipped instead of being passed to setSelection.
            if(pos<spi.getCount())
                spi.setSelection(pos);
        }
    }
    /**
     * Writes ulist with the same key scheme getuserlist reads, index i going to suffix i+1. Keys
     * past the new size are left in place, but a smaller ucount keeps getuserlist from reading
     * them: after removing one of three accounts, ucount becomes 2 and the user3 keys are never
     * loaded.
     */
    public void save_ulist(){
        //把ulist写入到记录
        writetag("ucount",""+ulist.size());
        for(int i=0;i<ulist.size();i++){
            U_data item=ulist.get(i);
            writetag("user"+(i+1),item.username);
            writetag("type"+(i+1),item.type);
            writetag(""+(i+1),item.userpwd);
            writetag("gpwd"+(i+1),item.guapwd);
        }
    }

    /**
     * Only unchecking acts here: it removes the account named in edt1 from ulist, saves, and
     * reloads the spinner. Adding an account happens in the login button handler, and only while
     * the box is checked.
     */
    public void checkboxprocess(){
        CheckBox checkBox=(CheckBox)findViewById(R.id.savepwd);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   if(!isChecked){
                       //从当前用户列表中移除
                       EditText edit=(EditText)findViewById(R.id.edt1);
                       for(int i=0;i<ulist.size();i++){
                           U_data item=ulist.get(i);
                           if(edit.getText().toString().equals(item.username)){
                               //找到当前对象
                               ulist.remove(i);
                               save_ulist();
                               // Rebuilds ulist and the spinner from the just-saved preferences,
                               // so the removed name disappears from the list.
                               getuserlist(false);  //刷新列表
                               break;
                           }
                       }
                   }
            }
        });
    }
    @Override
    public void onResume(){
        //显示登陆说明
        Handler handler = new Handler();
        // Two seconds after each resume, the tip is shown if the isfirst value in the init
        // preferences holds any text; that value is cleared first, so the tip appears once until
        // something writes it again.
        handler.postDelayed(new Runnable() {
                   public void run() {
                     if(!getini("isfirst").equals("")){
                         writeini("isfirst","");
                         showfirsttip();
                     }
                   }
                }, 2000);
        super.onResume();
    }
    @Override
    protected void onDestroy(){
        try{
            // The receiver is registered only after the user accepts an in-app download in
            // checkupdate; on every other path this call throws IllegalArgumentException, which is
            // caught.
            unregisterReceiver(downloadCompleteReceiver);
        }
        catch (IllegalArgumentException e){
            //没有开始下载就没有注册
        }
        super.onDestroy();
    }
    @Override
    protected  void onStart(){
        super.onStart();

        // Runs on every start, so the permission dialog keeps coming back until storage write
        // access is granted.
        check_quanxian();
    }

    @Override
    public void onBackPressed(){
        //两次返回按键处理,退出程序
        if(lastBack==0 || lastBack!=0 && System.currentTimeMillis()-lastBack>2000 ){ //2秒内两次返回才退出,否则不退出
            Toast.makeText(this,"再按一次返回退出程序",Toast.LENGTH_SHORT).show();
            lastBack = System.currentTimeMillis();
        }
        else{
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        //重新加载用户列表
        super.onRestart();
        // Reloads ulist and the spinner when coming back from another activity, such as
        // Main2Activity started by loginin.
        getuserlist(true);
    }

    /**
     * Fills txtmain from HTML and makes a tap open a fixed URI in whatever app handles
     * ACTION_VIEW.
     */
    public void clickurl(){
        //给url设置点击属性
        TextView text=(TextView)findViewById(R.id.txtmain);
        text.setText(Html.fromHtml(""));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                uri = Uri.parse("");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });


    }
    /**
     * Wires every control in activity_login, then loads the saved accounts, the checkbox listener,
     * the txtmain link and the delayed tip page. The launching intent must carry extras, because
     * getExtras is dereferenced at once to read the version.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent=getIntent();
        Bundle data=intent.getExtras();
        // Bundle.getDouble returns 0.0 when the key is missing, and then any version the server
        // reports compares as newer in checkupdate.
        Login.ver=data.getDouble("");//记录当前版本

        //设置分享
        TextView fx=(TextView)findViewById(R.id.fxtxt);
        fx.setText(Html.fromHtml("<a href='#'>分享软件给Q好友</a>"));
        fx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the static sharing helper with the tapped view's context.
                shareQQFriend(v.getContext());
            }
        });
        TextView wx=(TextView)findViewById(R.id.wxtxt);
        wx.setText(Html.fromHtml(""));
        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWx(v.getContext());
            }
        });

        TextView textView=(TextView)findViewById(R.id.txcap);
        // Shows the version from the launching intent in the caption.
        textView.setText("小白桃园人家云V"+Login.ver);

        //用户选项监听
        Spinner spi=(Spinner) findViewById(R.id.spi2);
        // This activity is the listener, so picking a spinner entry fills the fields through
        // onItemSelected.
        spi.setOnItemSelectedListener(this);

       //充值链接
        TextView txtbuy=(TextView)findViewById(R.id.txtbuy);
        txtbuy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );   //添加下划线
        txtbuy.setText("点击我云挂充值");
        // Opens web_page with a fixed purchase address passed in the url extra.
        txtbuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Login.this,web_page.class);
                intent.putExtra("url","http://www.vendor.example/appyun/buyer.asp?type=tyrj");
                startActivity(intent);
            }
        });

        //加载用户列表
        getuserlist(true);
        checkboxprocess();
        clickurl();
        getwebtip();

        //登陆按钮处理
        Button bt=(Button)findViewById(R.id.bt1);
        Button bt2=(Button)findViewById(R.id.bt2);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Login.this,web_page.class);
                intent.putExtra("url","");//加载首页
                startActivity(intent);
            }
        });
        // Mode 0 only shows a dialog. Otherwise, once checkedit passes, the account is saved if
        // the box is checked, the waiting popup appears, and a worker thread builds the URL from
        // the lurl string resource, the app version, the getsa hash and qz, then passes it to
        // http.gethttp with 1. The reply comes back through http.getmsg.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.v("BUTTON","ONCLICK");
               RadioGroup rg=(RadioGroup)findViewById(R.id.rd);
               if(qz==0){
                   AlertDialog.Builder build=new AlertDialog.Builder(Login.this);
                   build.setTitle("");
                   build.setMessage("");
                   build.show();
               }
               else{
                   //进行登陆操作构造url，发送到http来登陆
                   if(checkedit()){  //检查是否符合登陆标准
                       EditText edt1=(EditText)findViewById(R.id.edt1);
                       EditText edt2=(EditText)findViewById(R.id.edt2);
                       EditText edt3=(EditText)findViewById(R.id.edt3);
                       CheckBox checkBox=(CheckBox)findViewById(R.id.savepwd);
                       if(checkBox.isChecked()){
                           // checkuser only edits ulist in memory, so save_ulist has to follow for
                           // the account to survive a restart.
                           checkuser(edt1.getText().toString(),edt2.getText().toString(),edt3.getText().toString(),"");//把当前帐号保存到列表
                           save_ulist();
                       }

                       // Shown before the request starts; the http callback or an 8-second timeout
                       // dismisses it.
                       showpopu();//显示登录网络等待窗口

                       // The network call runs off the main thread; getResources and getsa are
                       // also called on this worker thread.
                       new Thread(new Runnable() {
                           @Override
                           public void run() {//http请求过程
                               String encode_msg="";
                               try {
                                   encode_msg= URLEncoder.encode("","");
                               } catch (UnsupportedEncodingException e) {
                                   e.printStackTrace();
                               }
                               // The pieces are joined in a fixed order around encode_msg, the
                               // version, the getsa hash and qz, and the receiving server depends
                               // on that order.
                               String url=getResources().getString(R.string.lurl)+
                                       ""+encode_msg+""+Login.ver+""+
                                       getsa()+
                                       ""+qz;
                               Log.v("url",url);
                               http.gethttp(url,1);
                           }
                       }).start();

                   }
               }
            }
        });

        final TextView txwx=(TextView)findViewById(R.id.txwx);
        txwx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(Login.this,"目前还不支持微信登录！",Toast.LENGTH_SHORT).show();
            }
        });
        ImageView img=(ImageView)findViewById(R.id.wximg);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the version on to wxLogin, records mode 1 in preferences and finishes
                // this screen, so pressing back in wxLogin does not return here.
                Intent intent=new Intent(Login.this,wxLogin.class);
                intent.putExtra("",Login.ver);//提交版本给登陆接口
                startActivity(intent);
                writetag("mode","1");
                finish();
            }
        });
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 15 after the
     * shift keeps negative bytes in range. Example: byte -81 (0xAF) gives (-81>>4)&15 = 10 -> 'A'
     * and -81&15 = 15 -> 'F'.
     */
    private static String toHex(byte[] buffer) {//binary to hex string
        char hex_map[]="0123456789ABCDEF".toCharArray();
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (int i = 0; i < buffer.length; i++) {
            builder.append(hex_map[(buffer[i]>> 4 )& 15 ]);
            builder.append(hex_map[buffer[i] & 15]);
        }
        return builder.toString();
    }

    /**
     * Hashes the string from cers.getCertificateSHA1Fingerprint with MD5 and returns 32 uppercase
     * hex characters. The same value goes into the login URL and is the key jiemi uses on the
     * reply. If MD5 is unavailable, the result is an empty string.
     */
    public String getsa(){
        cers signInfo = new cers(this);
        String sign = signInfo.getCertificateSHA1Fingerprint();
        String hash_sign="";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on it if the
            // fingerprint string ever holds non-ASCII characters.
            byte[] publicKey = md.digest(sign.getBytes());
            hash_sign = toHex(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash_sign;
    }
    /**
     * Upserts by exact, case-sensitive name: a matching entry is overwritten in place, otherwise a
     * new one is appended, so this method never adds a second entry with a name already in the
     * list.
     */
    public void checkuser(String username,String userpwd,String guapwd,String type){
        //把用户名密码和类型保存在列表里面，如果列表已经有一样的，则进行更新操作。
        Log.v("login",username+","+type);  //保存到本地历史登录列表
        boolean found=false;
        for(int i=0;i<ulist.size();i++){
            U_data item=ulist.get(i);
            if(item.username.equals(username)){
                //找到相同用户
                found=true;
                item.username=username;
                item.userpwd=userpwd;
                item.guapwd =guapwd;
                item.type=type;
                ulist.set(i,item);//修改对象
                break;
            }
        }
        if(!found){ //没有找到就加入到新用户
            U_data u_data=new U_data();
            u_data.username=username;
            u_data.userpwd=userpwd;
            u_data.guapwd =guapwd;
            u_data.type=type;
            ulist.add(u_data);
        }
    }
    /**
     * All three fields must hold text; whitespace counts as text, so a single space passes.
     */
    public boolean checkedit(){
        //检查数据编辑框是否符合要求。
        EditText edt1=(EditText)findViewById(R.id.edt1);
        EditText edt2=(EditText)findViewById(R.id.edt2);
        EditText edt3=(EditText)findViewById(R.id.edt3);
        if(edt1.getText().toString().isEmpty()||edt2.getText().toString().isEmpty() || edt3.getText().toString().isEmpty()){
            Toast.makeText(this,"帐号和密码不能为空！",Toast.LENGTH_SHORT).show();
            return false;//不允许为空
        }

        return true;
    }
    /**
     * Reads from the "ulist" preferences file; a missing key or any exception gives an empty
     * string, which callers treat as absent.
     */
    private  String gettag(String name){
        String value="";
        try {
            SharedPreferences shares=getSharedPreferences("ulist", Context.MODE_PRIVATE);
            value=shares.getString(name,"");

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }
    /**
     * commit writes before returning, so a later gettag sees the value; any exception is only
     * logged.
     */
    private  void writetag(String name,String value){
        SharedPreferences shares=getSharedPreferences("ulist",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=shares.edit();
        try{
            editor.putString(name,value);
            editor.commit();
        }
        catch (Exception e){
            Log.e("iniwrite",e.toString());
        }
    }
    /**
     * Same as gettag but reads from the separate "init" file, which here holds only the isfirst
     * flag.
     */
    private  String getini(String name){
        String value="";
        try {
            SharedPreferences shares=getSharedPreferences("init", Context.MODE_PRIVATE);
            value=shares.getString(name,"");

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }
    private  void writeini(String name,String value){
        SharedPreferences shares=getSharedPreferences("init",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=shares.edit();
        try{
            editor.putString(name,value);
            editor.commit();
        }
        catch (Exception e){
            Log.e("iniwrite",e.toString());
        }
    }
    /**
     * Shows poptip across the whole screen, sized from the default display, and bt1 inside that
     * layout dismisses it. Any exception, for example when the window is not attached yet, is
     * caught and ignored.
     */
    public void showfirsttip(){
        try{
            WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            popupWindow1.setHeight(wm.getDefaultDisplay().getHeight());
            popupWindow1.setWidth(wm.getDefaultDisplay().getWidth());
            popupWindow1.setFocusable(true);
            //弹出容器控件
            View view= LayoutInflater.from(this).inflate(R.layout.poptip,null);
            popupWindow1.setContentView(view);
            //第一个参数是弹窗所设定的父控件，
            popupWindow1.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER,0,0);
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            //也可给弹出窗体加背景
            popupWindow1.setBackgroundDrawable(dw);
            popupWindow1.update();
            Button btn=(Button)view.findViewById(R.id.bt1);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow1.dismiss();
                }
            });
        }
        catch (Exception e){
            ;
        }

    }
    /**
     * Shows the 200x200 waiting popup from the popup layout. It closes when the http callback
     * dismisses popupWindow or after 8 seconds, whichever comes first.
     */
    public void showpopu(){
       try{
           popupWindow.setHeight(200);
           popupWindow.setWidth(200);
           popupWindow.setFocusable(true);
           //弹出容器控件
           View view= LayoutInflater.from(this).inflate(R.layout.popup,null);
           popupWindow.setContentView(view);
           //第一个参数是弹窗所设定的父控件，
           popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER,0,0);
           ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
           //也可给弹出窗体加背景
           popupWindow.setBackgroundDrawable(dw);
           popupWindow.update();
           //超时消失
           Handler handler = new Handler();
           // The timeout closes the window even if no reply ever arrives, so a request that gets
           // no callback cannot leave it on screen.
           handler.postDelayed(new Runnable() {
               public void run() {
                   popupWindow.dismiss();
               }
           }, 8000);
       }
       catch (Exception e){
           ;
       }


    }

    /**
     * Reads client_ver from the decoded reply; it stays 0 if the key is missing or the JSON fails
     * to parse. Then it starts Main2Activity with the three field values, qz, that version,
     * pack_game and the whole reply. Request code 100 makes onActivityResult show the waiting
     * popup again on return.
     */
    public void loginin(String msg){
        //界面上登陆按钮和自行更新让选择登陆主页面的处理
        EditText edt1=(EditText)findViewById(R.id.edt1);
        EditText edt2=(EditText)findViewById(R.id.edt2);
        EditText edt3=(EditText)findViewById(R.id.edt3);
        double server_version=0;
        try {
            JSONObject jsonObject=new JSONObject(msg);
            server_version=jsonObject.getDouble("client_ver");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent=new Intent(Login.this,Main2Activity.class);
        intent.putExtra("",edt1.getText().toString());//帐号名称
        intent.putExtra("",edt2.getText().toString());//密码
        intent.putExtra("",edt3.getText().toString());
        intent.putExtra("",qz);  //当前登陆模式
        intent.putExtra("client_ver",server_version);    //服务器返回的版本
        intent.putExtra("",Login.pack_game);//提供默认包名
        intent.putExtra("",msg);//把主页面要加载的信息请求预加载进来。
        startActivityForResult(intent,100);//带回参数

    }
    /**
     * Handles the decoded reply in this order. A notice whose msgid differs from the stored one is
     * shown once and ends the method. Otherwise a server version above ver opens an update dialog,
     * and failing that loginin runs at once. A missing msgid, msg or version key throws
     * JSONException, which is caught, so nothing navigates. The http callback ignores the return
     * value.
     */
    public boolean checkupdate(String msg){
        //解析服务器返回的数据，处理公告和更新
        String tmsg=gettag("msgid");
        try {
            JSONObject jsonObject=new JSONObject(msg);
            final String msgid=jsonObject.getString("msgid");
            final String umsg=jsonObject.getString("msg");
            // Example: stored msgid "7" and a reply with msgid "8" and a non-empty msg shows the
            // notice and stores "8"; pressing login again with the same reply skips it and goes on
            // to the version check.
            if(!umsg.isEmpty()&& !msgid.equals(tmsg)){
                //显示通知信息,消息是通知才有id
                writetag("msgid",msgid);
                //显示通知信息
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage(umsg);
                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
                return false;//不直接登陆。需要有第二次点击按钮才能进入。
            }
            //检查版本 //无公告就进行登陆检查。
            if(jsonObject.getDouble("")>ver){
                final String uconfig=jsonObject.getString("");
                jsonObject.getString("down");//下载地址
                // forceupdate is required whenever the version is newer; if it is absent,
                // getBoolean throws and no dialog appears.
                final boolean forceupdate=jsonObject.getBoolean("forceupdate");//是否强制更新
                // A true netupdate opens the download address in an external viewer; an absent or
                // false value falls through to the DownloadManager dialog below.
                if(!jsonObject.isNull("netupdate")&&jsonObject.getBoolean("netupdate")){
                    //是在线更新
                    AlertDialog.Builder builder=new AlertDialog.Builder(this);
                    builder.setMessage(uconfig);
                    builder.setTitle("");
                    builder.setCancelable(false);//不能取消
                    builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With forceupdate, declining closes the activity; otherwise the same
                            // reply continues to loginin.
                            if(forceupdate){   //如果是强制更新且不想更新则退出
                                Toast.makeText(Login.this,"本次更新很重要一定要更新，否则进不了系统哦",Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else{
                                if(which==DialogInterface.BUTTON_NEGATIVE){
                                    loginin(msg);
                                }
                            }
                        }
                    });
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which==DialogInterface.BUTTON_POSITIVE){
                                //跳转到下载页面
                                Toast.makeText(Login.this,"",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri uri=null;
                                try {
                                    // The reply is parsed again because only the message text was
                                    // captured for the listener; if that fails, a null URI is
                                    // passed to the viewer.
                                    uri=Uri.parse(new JSONObject(msg).getString("down"));//下载地址
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
                //构造安装对话框
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
                alertDialog.setMessage(uconfig);
                alertDialog.setTitle("");
                alertDialog.setCancelable(false);//不能取消
                alertDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same decline rule as the online-update dialog: a forced update closes
                        // the activity, and any other update continues to loginin.
                        if(forceupdate){   //如果是强制更新且不想更新则退出
                            Toast.makeText(Login.this,"本次更新很重要一定要更新，否则进不了系统哦",Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        if(which==DialogInterface.BUTTON_NEGATIVE){
                            loginin(msg);
                        }
                    }
                });
                alertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //下载新版本，下载完成后安装
                        if(which==DialogInterface.BUTTON_POSITIVE){
                            Toast.makeText(Login.this,"开始下载,需要1分钟左右，请不要其它操作,等下好提示安装！(如果超过5分钟还没有下好，那就去网站扫码下)",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            JSONObject jsonObject=null;
                            try {
                                jsonObject=new JSONObject(msg);
                                String down=jsonObject.getString("down");//下载地址
                                // downloadApk stores manager and downloadId before the receiver is
                                // registered, and the receiver's id check depends on them.
                                downloadApk(down);
                                // Registered only on this path, which is why onDestroy guards its
                                // unregister.
                                registerReceiver(downloadCompleteReceiver,
                                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                alertDialog.show();
            }
            else{
                //如果是最新版本,则进行登陆处理。
                loginin(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;//登陆按钮二次点击再跳转
    }
    /**
     * URL-encodes msg as UTF-8, XORs each byte with the key byte at the same position modulo the
     * key length, and Base64-encodes the result without line breaks. Example: with key "ab", bytes
     * 0, 2, 4 are XORed with 'a' and bytes 1, 3, 5 with 'b'. An empty key makes i % 0 throw
     * ArithmeticException.
     */
    public static String jiami(String msg,String ss){
        byte[] csx=null;
        try {
            csx= URLEncoder.encode(msg,"utf-8").getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        byte[] password=ss.getBytes();
        //异或运算 ^ ，不同为真，相同为假
        byte[] newn=new byte[csx.length];
        for(int i=0;i<csx.length;i++){
            newn[i]=(byte)(csx[i]^password[i%password.length]);
        }
        String cs=Base64.encodeToString(newn,Base64.NO_WRAP);
        return cs;
    }
    /**
     * Reverses jiami: Base64-decode, XOR with the same repeating key, then URL-decode as UTF-8.
     * Because XORing twice with the same byte cancels out, jiemi(jiami(m, k), k) gives back m.
     */
    public static String jiemi( String getmsg,String ss){
        byte[] bmsg=Base64.decode(getmsg.getBytes(),Base64.NO_WRAP);
        String msg=new String(bmsg);
        byte[] rmsg=ss.getBytes();
        byte[] nmsg=new byte[bmsg.length];
        for(int i=0;i<bmsg.length;i++){
            nmsg[i]=(byte)(bmsg[i]^rmsg[i%rmsg.length]);
        }
        String nst=new String(nmsg);
        try {
            nst=URLDecoder.decode(nst,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return nst;
    }

    /**
     * Turns on JavaScript and loads a fixed tip page into tipweb two seconds later, so this
     * request does not compete with the screen's first layout.
     */
    private void getwebtip(){
        //延迟加载提示网页
        final WebView tipweb=(WebView)findViewById(R.id.tipweb);
        tipweb.getSettings().setJavaScriptEnabled(true);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                tipweb.loadUrl("http://www.vendor.example/appyun/tips.asp?type=tyrj");
            }
        }, 2000);
    }

    /**
     * Handles replies to gethttp. what 33 is the error case: it dismisses the popup and shows a
     * network toast. what 100 carries the body bytes, which are decoded with the getsa key and
     * passed to checkupdate. Other codes reach only the superclass.
     */
    public myhttp http=new myhttp() {
        @Override
        public void getmsg(Message msg) {
            super.getmsg(msg);
            switch (msg.what){
                case 33:
                    //网络连接不通或者http服务器不通或者http错误返回值大于400
                    Log.v("httperror:",msg.obj.toString());
                    popupWindow.dismiss();
                    Toast.makeText(Login.this,"连接网络不通，获取不了信息，检查网络!",Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                popupWindow.dismiss();
                byte[] body=(byte[])msg.obj;
                //操作数据，可以通过json对象进行解析
                try{
                    String getmsg=new String(body);
                    // An empty body returns here; the popup was already dismissed, so the screen
                    // simply stays idle.
                    if(getmsg.isEmpty())  return;
                    getmsg=jiemi(getmsg,getsa());
                    checkupdate(getmsg);    //分析msg处理更新等
                    Log.v("login",getmsg);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            }
    };
    /**
     * Fires for every completed system download but acts only on the one whose id equals
     * downloadId.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downId == downloadId) {
                installApk(manager, downId);
            }
        }
    };

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Only request 100 from loginin is handled, whatever the result code is; the waiting popup
     * shows again for up to 8 seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==100){
            showpopu();//登陆返回后显示等待窗口
        }
    }

    /**
     * Shows the explanatory dialog and the system permission request together, only while storage
     * write permission is missing; the result of the request is not handled in this class.
     */
    private void check_quanxian() {
        if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            //未开启存储权限，提示并申请
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("辅助需要保存和读取配置信息，所以需要读写存储权限，请务必开通权限！");
            builder.setCancelable(false);//不能取消
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            ActivityCompat.requestPermissions(Login.this,PERMISSIONS_STORAGE, 1);

        }
    }
    /**
     * Reuses popupWindow with the update_ui layout and starts an update_apk download from that
     * popup's context.
     */
    public void show_update(){
        //显示升级窗口并下载
        popupWindow.setHeight(200);
        popupWindow.setWidth(200);
        popupWindow.setFocusable(true);
        //弹出容器控件
        View view= LayoutInflater.from(this).inflate(R.layout.update_ui,null);
        popupWindow.setContentView(view);
        //第一个参数是弹窗所设定的父控件，
        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER,0,0);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        //也可给弹出窗体加背景
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.update();

        update_apk updateApk=new  update_apk(view.getContext());
        updateApk.downApk("");
    }

    /**
     * 分享图片到QQ好友
     * @param context
     */
    public static void shareQQFriend(Context context) {
        // Saves the down drawable into the media store to get a content URI, then sends it with
        // ACTION_SEND to a fixed activity in the PACKAGE_MOBILE_QQ package, wrapped in a chooser.
        // If the insert fails, imageUri stays null and the intent goes out without an image.
        Uri imageUri=null;
        try {
             Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.down);
             imageUri= Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null,null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent shareIntent = new Intent();
        ComponentName comp = new ComponentName(PACKAGE_MOBILE_QQ,
                "com.tencent.mobileqq.activity.JumpActivity");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // NEW_TASK is needed because this static method can be given a context that is not an
        // activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(shareIntent, "shareImageToQQFriend");
        context.startActivity(chooser);
    }
    private void shareToWx(Context context) {
        //分享到微信朋友
        Uri imageUri=null;
        try {
            Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.down);
            imageUri= Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null,null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent shareIntent = new Intent();
        ComponentName comp = new ComponentName(PACKAGE_WECHAT,
                "com.tencent.mm.ui.tools.ShareImgUI");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(shareIntent, "shareImageToWxFriend");
        context.startActivity(chooser);
    }


    /**
     * Queues the download into the public Downloads directory, with a notification that stays
     * after completion on API 11 and later. It also stores the manager and id that
     * downloadCompleteReceiver and installApk rely on. check_quanxian runs again because the
     * destination is external storage.
     */
    private void downloadApk(String downUrl) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 设置下载描述和标题
        request.setDescription("下载新版本应用");
        request.setTitle("");
        check_quanxian();//在这里再次提交存储需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "");
        manager = downloadManager;
        downloadId = manager.enqueue(request);
    }
    /**
     * Looks up the download by id and, only if its status is successful, opens the package
     * installer on its local file. From API 24 the file path is wrapped through FileProvider with
     * the authority package name plus ".fileprovider", which the manifest must declare. The cursor
     * is closed whether or not a row was found.
     */
    private void installApk(DownloadManager downloadManager, long downloadApk) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadApk);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                Uri apkPath = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                Uri uri = apkPath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //7.0使用FileProvider替换之前使用的Uri.fromFile(file)
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(apkPath.getPath()));
                } else {
                    uri = apkPath;
                }
                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                //授予读取权限，否则无法安装
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(promptInstall);
            }
        }
        c.close();
    }



}
