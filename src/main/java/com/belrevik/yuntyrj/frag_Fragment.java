/*
 * Hosts a tabbed settings page whose tabs come from a gzip-compressed, Base64-encoded JSON string
 * passed to addtab. onCreateView inflates the layout and registers it with the outer pager. addtab
 * needs that view, because it looks up the inner ViewPager and TabLayout in it. addtab decodes the
 * string, builds a page and a title for each "settabs" entry of a known ftype, and hands them to
 * FragmentAdapter, which reads the list and title fields directly. Repeated calls first detach the
 * previous adapter and remove the previous child pages before the lists are replaced.
 */
package com.belrevik.yuntyrj;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_Fragment extends Fragment {
    public ViewPager mview;
    TabLayout mtab;
    private View v;
    public static String js="";
    List<Fragment> list;
    private int pos;
    private CustomViewpager mvp;
    ArrayList<String> title;
    static final String RECEIVER_ACTION = "ty_receiver_save";
    /**
     * One record per shown tab, kept in tab order in tab_list; ty names the page type chosen from
     * ftype.
     */
    class tab_info
    {
        int idx;
        String na;
        int cmd;
        String subjs;
        int slp;
        String ty;
        int ftype;
    }
    List<tab_info> tab_list;
    /**
     * p_js is not stored; the tabs come only from the string given to addtab.
     */
    public frag_Fragment(String p_js, CustomViewpager mvpin, int posin) {
        this.pos = posin;
        this.mvp = mvpin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        v = inflater.inflate(R.layout.setfile, container, false);

        mvp.setObjectForPosition(v, pos);
        return v;
    }
    // 在Fragment中，覆写此方法
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Reads the outer list and title fields at each call rather than copies of them. The two must
     * therefore have the same length, and they must not be replaced while this adapter is
     * attached.
     */
    class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public CharSequence getPageTitle(int position) {
            return title.get(position);
        }
    }
    /**
     * Compresses the UTF-8 bytes of str with gzip and Base64-encodes them without line breaks; any
     * exception yields an empty string. Base64 output is ASCII, so reading it as gb2312 keeps the
     * characters unchanged.
     */
    public String gzEncode(String str) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(str.getBytes("utf-8"));
            gzip.close();
            byte[] encode = Base64.encode(bos.toByteArray(),Base64.NO_WRAP);
            return new String(encode,"gb2312");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses the Base64 and gzip layers, copying the inflated stream 256 bytes at a time until
     * read returns -1, and reads the result as gb2312 text. Any failure, such as input that is not
     * Base64 or not gzip, returns an empty string.
     */
    public String gzdencode(String str2) {
        try {
            byte[] decode = Base64.decode(str2.getBytes("gb2312"), Base64.NO_WRAP);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(decode);
            GZIPInputStream gzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int offset = -1;
            while ((offset = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, offset);
            }
            return new String(out.toByteArray(), "gb2312");
        } catch (Exception e) {
            return "";
        }
    }
    public void addtab(String js) throws UnsupportedEncodingException {
        // 先移除上次的页面,否则适配器按位置把旧页面找回来,新页面显示不出来
        if (mview != null) {
            mview.setAdapter(null);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (Fragment f : list) if (f.getFragmentManager() != null) ft.remove(f);
            ft.commitNowAllowingStateLoss();
        }
        tab_list = new ArrayList<tab_info>();
        title = new ArrayList<String>();
        list = new ArrayList<Fragment>();
        list.clear();
        try {
            // If decoding fails, the empty string makes the JSONObject constructor throw. The
            // exception is printed, and the pager is then set up with zero pages.
            js = gzdencode(js);
            JSONObject jsy = new JSONObject(js);
            // Example: ftypes 0, 3, 1 give two tabs, fragset numbered 1 and frag_produce numbered
            // 3, because the number comes from the entry's index, not the tab's. ftype 2 also
            // builds a frag_produce, but with 2 passed in, and an entry without "ftype" counts as
            // 0.
            for(int i=0;i<jsy.getJSONArray("settabs").length();i++) {
                JSONObject job = (JSONObject)jsy.getJSONArray("settabs").get(i);
                tab_info one = new tab_info();
                one.idx  = i;
                if(!job.isNull("ftype"))
                   one.ftype  = job.getInt("ftype");
                else one.ftype = 0;
                // A missing "name" throws before any page is added, so the loop ends with the tabs
                // built so far and list and title still equal in length.
                one.na  = job.getString("name");
                // Each page gets the whole decoded JSON and its 1-based tab number i+1. Any other
                // ftype has no page and gets no tab, so the titles line up with their pages.
                if(one.ftype==0) {one.ty  = "fragset";list.add(new fragset(js,i+1));}
                if(one.ftype==1) {one.ty  = "frag_produce";list.add(new frag_produce(js,i+1,one.ftype));}
                if(one.ftype==2) {one.ty  = "frag_cook";list.add(new frag_produce(js,i+1,one.ftype));}
                if(one.ftype==4) {one.ty  = "frag_daguai";list.add(new frag_fuben(js,i+1,one.ftype));}
                if(list.size()==title.size()) continue;
                title.add(one.na);
                tab_list.add(one);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the child fragment manager, so these pages belong to this fragment; the removal
        // step at the top of addtab relies on that.
        FragmentAdapter adapter = new FragmentAdapter(this.getChildFragmentManager());
        mview = (ViewPager) v.findViewById(R.id.sview);
        mtab = (TabLayout) v.findViewById(R.id.stab);
        mview.setAdapter(adapter);
        // The tab labels come from getPageTitle, that is, from title. The listener of an earlier
        // call is removed first.
        mtab.clearOnTabSelectedListeners();
        mtab.setupWithViewPager(mview);
        mtab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos1 = tab.getPosition();
                tab_info one = tab_list.get(pos1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

}
