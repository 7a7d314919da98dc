/*
 * Builds a settings page from the static js string. onCreateView parses its sets array and adds a
 * check box for each entry of ty 0, with a Save button under them, all inside a scroll view. Save
 * turns the boxes into JSON with getsave, broadcasts it as the save extra, then shows a toast. The
 * constructor overwrites the static js, so the newest fragset decides what every later view shows.
 */
package com.belrevik.yuntyrj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General settings: one check box per "sets" entry of ty 0, saved through RECEIVER_ACTION broadcasts.
 */
public class fragset extends Fragment {
    public static final String RECEIVER_ACTION = "ty_receiver_save";
    /**
     * Static like the other setting pages, so a page that is attached again shows the newest data.
     */
    public static String js;
    private int zone;
    /**
     * Rebuilt on every onCreateView, so it holds the boxes of the current view; getsave needs it
     * and so must run after the view exists.
     */
    private List<CheckBox> cklist;

    public fragset(String js_io,int zonein) {
        js = js_io;
        zone = zonein;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout=new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        cklist=new ArrayList<CheckBox>();
        try {
            JSONObject js1=new JSONObject(js);
            // A broken js or a missing field stops the loop; the boxes added so far stay, and the
            // Save button is still added.
            for(int i=0;i<js1.getJSONArray("sets").length();i++){
                JSONObject jbj=js1.getJSONArray("sets").getJSONObject(i);
                // Entries with any other ty get no box and are never saved.
                if(jbj.getInt("ty")!=0) continue;
                CheckBox ck=new CheckBox(getActivity());
                ck.setText(jbj.getString("ckna"));
                // The cks key travels in the tag and becomes the box's key in getsave.
                ck.setTag(jbj.getString("cks"));
                ck.setChecked(jbj.getBoolean("ck"));
                layout.addView(ck);
                cklist.add(ck);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button btnsave=new Button(getActivity());
        btnsave.setText("保存");
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RECEIVER_ACTION);
                // The broadcast carries only the save extra; nothing here waits for a reply.
                intent.putExtra("save", getsave());
                getActivity().sendBroadcast(intent);
                Toast.makeText(getActivity(),"保存设置",Toast.LENGTH_SHORT).show();
            }
        });
        layout.addView(btnsave);
        ScrollView scroll=new ScrollView(getActivity());
        scroll.addView(layout);
        return scroll;
    }

    /**
     * {"savelist":[{"<cks>":true|false},...]}, one entry per check box.
     */
    public String getsave(){
        // Example: boxes tagged a and b with only a checked give
        // {"savelist":[{"a":true},{"b":false}]}; with no boxes the result is {"savelist":[]}.
        String outjs="";
        for(int i=0;i<cklist.size();i++){
            CheckBox ck=cklist.get(i);
            if(i>0) outjs+=",";
            outjs+="{\""+ck.getTag()+"\":"+(ck.isChecked()?"true":"false")+"}";
        }
        return "{\"savelist\":["+outjs+"]}";
    }
}
