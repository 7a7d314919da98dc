/*
 * Shows a list of commands parsed from a JSON array and forwards a tapped command to the host
 * activity. The JSON text sits in the static js field, so every instance reads whatever the latest
 * constructor call stored. onCreateView must run before setbutton, which fills the list from each
 * entry's "na". A tap then reads "scmd" and an optional "confirm" from the entry at the same
 * index, and either asks first through showalert or calls setcmd on the activity cast in onAttach.
 * showpopu separately shows a 200 by 200 popup centered over the window and dismisses it 5000 ms
 * later.
 */
package com.belrevik.yuntyrj;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frag3 extends Fragment {
    public ListView lv;
    static public String js;
    public setcmd_send msend;
    /**
     * Callback the host activity implements. cmd is the entry's "scmd" value, and text is either
     * the tapped row's label or the fixed confirmation text.
     */
    public interface setcmd_send {
        void setcmd(int cmd,String text);
    }
    private int pos;
    private CustomViewpager mvp;
    public PopupWindow popupWindow;

    /**
     * Stores the JSON into the shared static field, while pos and mvp tell onCreateView where to
     * register its root view in the pager.
     */
    public frag3(String p_js,CustomViewpager mvpin, int posin) {
        js = p_js;
        this.pos = posin;
        this.mvp = mvpin;
    }
    /**
     * Only the button labelled 是 sends cmd, and it sends a fixed text instead of the row label;
     * the other button closes the dialog without a call.
     */
    public void showalert(String note, final int cmd) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("提示");
        builder.setMessage(note);

        //添加确定按钮点击事件
        builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                msend.setcmd(cmd,"确认成功");
            }
        });
        //添加取消按钮点击事件
        builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //显示提示信息
        builder.show();
    }

    // 在Fragment中，覆写此方法
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager3, container, false);

        lv = (ListView) rootView.findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match array indices because setbutton adds one row per array
                // entry, in order. If parsing fails, cmd keeps what was read so far (0 when "scmd"
                // is missing), and the tap still falls through and sends it with the row's text.
                int cmd = 0;
                String text = "";
                JSONArray cmds = null;
                try {
                    cmds = new JSONArray(js);
                    cmd = cmds.getJSONObject(position).getInt("scmd");
                    // An entry with a non-null "confirm" string shows that string as a prompt and
                    // returns here, so setcmd then runs only from the dialog.
                    if (!cmds.getJSONObject(position).isNull("confirm")) {
                       String notes =cmds.getJSONObject(position).getString("confirm");
                        showalert(notes,cmd);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TextView tv = (TextView) view;
                text = tv.getText().toString();
                msend.setcmd(cmd,text);
            }
        });
        // Registers this view with the pager for its position, as frag_Fragment and frag_build
        // also do.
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
        try {
            // If the activity does not implement setcmd_send, the cast throws, the exception is
            // printed and msend is not assigned.
            msend = (setcmd_send)activity;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void setbutton()
    {
        // Returns without work until onCreateView has created the list.
        if(lv==null) return;
        ArrayList<String> cmd_xsnames = new ArrayList<String>();
        cmd_xsnames.clear();
        Log.v("frag3_info",js);
        JSONArray jsy;
        try {
            jsy = new JSONArray(js);
            // Each entry needs a string "na"; a missing one ends parsing, and the list then shows
            // only the names read before it.
            for(int i=0;i<jsy.length();i++)
            {
                JSONObject joby = jsy.getJSONObject(i);
                cmd_xsnames.add(joby.getString("na"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this.getActivity(),android.R.layout.simple_list_item_1, cmd_xsnames);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);
    }
    public void showpopu()
    {
        // w and h are only logged, because the popup size is fixed at 200 by 200 pixels.
        int w = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int h = this.getActivity().getWindowManager().getDefaultDisplay().getHeight();
        Log.v("width",w+","+h);
        popupWindow.setHeight(200);
        popupWindow.setWidth(200);
        popupWindow.setFocusable(true);
        View view_pop_up_window = LayoutInflater.from(getActivity()).inflate(R.layout.popup, null);
        popupWindow.setContentView(view_pop_up_window);
        popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);// 沒Drawable則設定透明
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.update();
        // The Handler uses the calling thread's looper, so dismiss runs on that thread 5000 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 5000);
    }
}
