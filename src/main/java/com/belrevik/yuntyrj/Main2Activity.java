/*
 * Builds the five pages of the main screen once in onCreate, wires them into the pager and tabs,
 * and routes data both ways. Incoming data reaches show: first the login reply posted after setup,
 * then every server reply that the http handler decodes as UTF-8 JSON. Outgoing requests come from
 * the pages as broadcasts; the receiver turns their extras into a query, and sendcmd sends it on a
 * new thread. The receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.belrevik.yuntyrj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The main screen: five pages fed by the login reply and by the server's replies to what the pages send.
 */
public class Main2Activity extends AppCompatActivity implements frag3.setcmd_send {
    private CustomViewpager vp;
    private frag3 fcmd;
    private frag_Fragment fset;
    private frag_build fbuild;
    private frag_ord ford;
    private frag_qita fqita;
    private Fragment[] pages;
    /**
     * Tab titles by page index; the order must match pages and the index each page is given.
     */
    private String[] titles={"命令","设置","产品","订单","其它"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //页面由这里带着翻页控件和数据新建,系统保存的旧页面没有这些,不再交回去(否则旋转屏幕时重建页面失败)
        super.onCreate(null);
        setContentView(R.layout.activity_main2);
        vp=(CustomViewpager)findViewById(R.id.vp);
        //登陆返回的信息,Login把它放在最后一个""里
        final String reply=getIntent().getStringExtra("");
        // Stays an empty JSON array when the reply is missing, is not JSON or has no cmds, so
        // frag3 still gets a list to build from.
        String cmds="[]";
        try {
            cmds=new JSONObject(reply).getString("cmds");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each page gets the pager and its own index 0 to 4, the same index it has in pages.
        fcmd=new frag3(cmds,vp,0);
        fset=new frag_Fragment("",vp,1);
        fbuild=new frag_build(vp,2);
        ford=new frag_ord(vp,3);
        fqita=new frag_qita(vp,4);
        pages=new Fragment[]{fcmd,fset,fbuild,ford,fqita};
        // With five pages a limit of 4 keeps every other page alive from any position, so show can
        // reach pages that are not in view.
        vp.setOffscreenPageLimit(pages.length-1);//所有页面都保留
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the instances built above, so the page objects that show updates are the
                // ones the pager displays.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tab=(TabLayout)findViewById(R.id.tab);
        tab.setupWithViewPager(vp);
        // Outgoing requests from the pages arrive on this action; see receiver.
        registerReceiver(receiver,new IntentFilter(frag_produce.RECEIVER_ACTION));
        //页面建好以后再显示登陆带来的数据
        vp.post(new Runnable() {
            @Override
            public void run() {
                try {
                    show(new JSONObject(reply));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Hands each key of a server reply to the page that shows it.
     */
    public void show(JSONObject js){
        // Each key is handled in its own try, so a value that fails to read or a page that throws
        // does not stop the remaining keys; keys not listed below are ignored.
        Iterator<String> keys=js.keys();
        while(keys.hasNext()){
            String key=keys.next();
            try {
                String value=js.getString(key);
                if(key.equals("cmds")){
                    // Written through the class, so the value is shared by every frag3 object.
                    frag3.js=value;
                    fcmd.setbutton();
                }
                else if(key.equals("sets")) fset.addtab(value);
                else if(key.equals("product")) fbuild.addjs(value);
                else if(key.equals("ords")) ford.addjs(value);
                else if(key.equals("list")) fqita.addtab(value);
                else if(key.equals("qita")) fqita.process(value);
                else if(key.equals("text")) Toast.makeText(this,value,Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setcmd(int cmd, String text) {
        // Only the command number goes out, as scmd=<cmd>, e.g. scmd=3.
        sendcmd("scmd="+cmd);
    }

    private void sendcmd(final String query){
        // gethttp blocks until the reply arrives, so it runs off the main thread; its result comes
        // back on the main thread through getmsg.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query is appended as is to the curl string resource.
                String url=getResources().getString(R.string.curl)+query;
                Log.v("url",url);
                // The id 2 travels in arg1, but getmsg below does not look at it.
                http.gethttp(url,2);
            }
        }).start();
    }

    //页面发来的保存和刷新请求,每个参数都发给服务器
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data=intent.getExtras();
            // A broadcast with no extras sends nothing.
            if(data==null) return;
            String query="";
            try {
                // Builds key=value pairs joined by &, URL-encoding only the values. Example: the
                // extra save={"savelist":[]} becomes save=%7B%22savelist%22%3A%5B%5D%7D.
                for(String key:data.keySet()){
                    if(!query.isEmpty()) query+="&";
                    // String.valueOf turns a null extra into the text null.
                    query+=key+"="+URLEncoder.encode(String.valueOf(data.get(key)),"utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendcmd(query);
        }
    };

    private myhttp http=new myhttp() {
        @Override
        public void getmsg(Message msg) {
            super.getmsg(msg);
            switch (msg.what){
                // 33 is myhttp's failure code: an HTTP status of 400 or more, or an exception.
                case 33:
                    Log.v("httperror:",msg.obj.toString());
                    Toast.makeText(Main2Activity.this,"连接网络不通，获取不了信息，检查网络!",Toast.LENGTH_SHORT).show();
                    break;
                // 100 is myhttp's success code; the body bytes are read as UTF-8 JSON and shown
                // like the login reply.
                case 100:
                    try {
                        show(new JSONObject(new String((byte[])msg.obj,"utf-8")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
