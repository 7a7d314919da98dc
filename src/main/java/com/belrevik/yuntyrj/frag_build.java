/*
 * Shows a checkable list of products parsed from a JSON string and refreshes it on a timer while
 * the page is resumed. addjs stores the decoded text in the static jsstr, so all instances share
 * the latest data. The timer's setlist either builds the row list and a new myadapter on the first
 * pass, or calls update, which refills the same row list in place. Checked rows survive a refresh
 * because update reapplies checks by product id, and myadapter writes each checkbox change back
 * into its litem.
 */
package com.belrevik.yuntyrj;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_build extends Fragment {
    private ListView lv;
    public PopupWindow popupWindow = new PopupWindow();
    private List<litem> mdata;
    private myadapter myadap;
    static public String jsstr;
    static public final String RECEIVER_ACTION = "ty_receiver_save";
    static public  String fid="";
    private CheckBox ck1;
    private Spinner sp1;
    private Spinner sp2;
    private String na1="";
    private String na2="";
    private String na3="";
    private String na4="";
    private String na5="";
    private int pos;
    private CustomViewpager mvp;
    private final Handler myh= new Handler();
    /**
     * pos and mvp let onCreateView register its root view with the outer pager.
     */
    public frag_build(CustomViewpager mvpin, int posin) {
        this.pos = posin;
        this.mvp = mvpin;
    }
    // 在Fragment中，覆写此方法
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_list_build, container, false);
        lv = (ListView) rootView.findViewById(R.id.lv1);
        mvp.setObjectForPosition(rootView, pos);
        return rootView;
    }
    // 在Fragment中，覆写此方法
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    // 在Fragment中，覆写此方法
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onResume() {
        // The first refresh runs 1000 ms after resume, then every 8000 ms, because the runnable
        // reposts itself. onPause removes the chain, so one runs while the page is resumed.
        Runnable myr = new Runnable() {
            @Override
            public void run() {
                setlist();
                myh.postDelayed(this, 8000);
            }
        };
        myh.postDelayed(myr, 1000);
        super.onResume();
    }
    @Override
    public void onPause() {
        // null matches every callback and message on myh, so no refresh is left pending after the
        // page pauses.
        myh.removeCallbacksAndMessages(null);
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    public void addjs(String js)
    {
        // jmcls does the decoding. Null or empty input keeps the previous jsstr, so the next
        // refresh shows the old data again.
        jmcls jd = new jmcls();
        if((js !=null)&&(!js.isEmpty())) jsstr = jd.gzdencode(js);
    }

    public void update()
    {
        if( jsstr ==null ) return;
        if( jsstr .isEmpty()) return;
        // mdata stays null until setlist has built it once, so update does nothing before the
        // first full build.
        if(mdata==null) return;
        // 记下勾选的行,刷新后按id勾回去
        List<String> ckids = new ArrayList<String>();
        for (litem t : mdata) if (t.getck()) ckids.add(t.getid());
        // The list is cleared and refilled instead of being replaced, because myadap holds this
        // same list object and a new list would never reach the adapter.
        mdata.clear();
        try {
            Log.v("json:", jsstr);
            JSONObject jsy = new JSONObject(jsstr );
            for (int i = 0; i < jsy.getJSONArray("product").length(); i++) {
                JSONObject job = (JSONObject) jsy.getJSONArray("product").get(i);
                // Each product needs string fields "na", "pro", "time" and "id"; a missing key
                // ends the loop with a partial list. A row whose id was checked stays checked.
                litem one = new litem(job.getString("na"), job.getString("pro"), job.getString("time"), job.getString("id"));
                one.setck(ckids.contains(one.getid()));
                mdata.add(one);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myadap.notifyDataSetChanged();
    }
    public boolean setlist()
    {
        // Returns false only when no data is stored; otherwise it returns true, even when no list
        // view was found.
        if(jsstr ==null ) return false;
        if(jsstr .isEmpty()) return false;
        if((lv!=null)) {
            // A list that already has rows has an adapter from an earlier call, so only its data
            // is refreshed.
            if(lv.getCount() > 0) {
               update();
               return true;
            }
        }
        // This is the first build, or a build after the list showed no rows, so all rows start
        // unchecked. The same field rules as in update apply: a bad entry ends the loop with the
        // rows read so far.
        mdata = new ArrayList<litem>();
        try {
            Log.v("json:", jsstr );
            JSONObject jsy = new JSONObject(jsstr );
            for (int i = 0; i < jsy.getJSONArray("product").length(); i++) {
                JSONObject job = (JSONObject) jsy.getJSONArray("product").get(i);
                litem one = new litem(job.getString("na"), job.getString("pro"), job.getString("time"), job.getString("id"));
                mdata.add(one);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Falls back to looking up the list in the activity when onCreateView has not set lv.
        if(lv==null) lv = (ListView) getActivity().findViewById(R.id.lv1);
        // Exceptions while creating or attaching the adapter are dropped, and the method still
        // returns true.
        try {
            if(lv!=null) {
                myadap = new myadapter(this.getActivity(), mdata);
                myadap.notifyDataSetChanged();
                lv.setAdapter(myadap);
            }
        }catch (Exception e)
        {

        }
        return true;

    }
    public void delpost()
    {
    }
    /**
     * One product row: cap, cap2 and cap3 hold the "na", "pro" and "time" values, id holds the
     * "id" value, and ck, which starts false, holds whether the row is checked.
     */
    class litem {
        private Boolean ck;
        private String id;
        private String cap; // 图标下文字
        private String cap2; // 图标下文字
        private String cap3; // 图标下文字

        public litem(String incap1,String incap2, String incap3, String in_id) throws JSONException {
            this.id=in_id;
            this.ck = false;
            this.cap = incap1;
            this.cap2 = incap2;
            this.cap3 = incap3;
        }

        // 对应的Getter和Setter
    	public void setcap(String p)
        {
            this.cap = p;
        }
        public void setcap2(String p)
        {
            this.cap2 = p;
        }
        public void setcap3(String p)
        {
            this.cap3 = p;
        }
        public void setid(String p)
        {
            this.id = p;
        }
        public void setck(Boolean p)
        {
            this.ck = p;
        }
        public String getcap()
        {
            return cap;
        }
        public String getcap2()
        {
            return cap2;
        }
        public String getcap3()
        {
            return cap3;
        }
        public String getid()
        {
            return id;
        }

        public boolean getck()
        {
            return ck;
        }

    }
    /**
     * Keeps the list passed in, not a copy, so changes made to the fragment's mdata show after
     * notifyDataSetChanged.
     */
    class myadapter extends BaseAdapter {

        private LayoutInflater minflater; // 动态布局映射
        private List<litem> mdata;

        public myadapter(final Context context, List<litem> data) {
            if(context==null) return;
            this.minflater = LayoutInflater.from(context);
            mdata = data;
        }

        // 返回数据集的大小
        public int getCount() {
            return mdata.size();
        }

        // 返回集合中对应索引的数据
        public Object getItem(int i) {
            return mdata.get(i);
        }

        // 返回当前行的ID，如果是根据数据库数据来配置ListView，这里其实应该是表的Key值
        // 这里我们直接使用当前的索引行号
        public long getItemId(int i) {
            return i;
        }

        // 顾名思义，返回布局文件中的 View 对象。重点方法！
        public View getView(int position, View convertView, ViewGroup parent) {

            Viewitem it;
            // Recycled views keep their child lookups in the Viewitem tag, so findViewById runs
            // only when a row view is first inflated.
            final litem item = mdata.get(position);

            if (convertView == null) {
                convertView = minflater.inflate(R.layout.items_build, parent, false);

                it = new Viewitem();

                it.cap = (TextView) convertView.findViewById(R.id.i_1);
                it.cap2 = (TextView) convertView.findViewById(R.id.i_2);
                it.cap3 = (TextView) convertView.findViewById(R.id.i_3);
                it.ck = (CheckBox) convertView.findViewById(R.id.ck);
                it.id = (TextView) convertView.findViewById(R.id.i_7);

                convertView.setTag(it);
            }else
            {
                it = (Viewitem)convertView.getTag();
            }

            it.cap.setText(item.getcap());
            it.cap2.setText(item.getcap2());
            it.cap3.setText(item.getcap3());
            it.id.setText(item.getid());
            // The checkbox tag holds the id of the row it was last bound to. When that tag is not
            // this row's id string, the listener is replaced, so later checks write to this row's
            // litem and not to the earlier one.
            String tag = (String) it.ck.getTag();
            if(tag!=item.getid()) {
                it.ck.setTag(item.getid());

                it.ck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.setck(isChecked);
                            // 响应CheckBox的状态切换事件
                    }
                });
            }
            // The state is set after the listener is bound, so the listener only receives this
            // row's own value and writes it back unchanged.
            if(item.getck())
                it.ck.setChecked(true);
            else
                it.ck.setChecked(false);

            return convertView;
        }

        // 职责：缓存View的中的控件对象
        class Viewitem {
            TextView cap; // 图标下文字
            TextView cap2; // 图标下文字
            TextView cap3; // 图标下文字
            TextView id;

            CheckBox ck;
        }
    }

}
