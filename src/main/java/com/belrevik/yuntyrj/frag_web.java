/*
 * Holds the last HTML given to addjs and shows it in a WebView. addjs stores the text and loads it
 * at once if the view exists, and onCreateView loads the stored text into each new WebView. Data
 * that arrives before or after the view is created therefore ends up shown.
 */
package com.belrevik.yuntyrj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * One tab of the other pages: shows the HTML handed to addjs.
 */
public class frag_web extends Fragment {
    private int idx;
    private WebView web;
    private String html="";

    public frag_web(int idx) {
        this.idx=idx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        web=new WebView(getActivity());
        // Scripts in the HTML run.
        web.getSettings().setJavaScriptEnabled(true);
        showhtml();
        return web;
    }

    /**
     * Kept until the view exists, then shown.
     */
    public void addjs(String js){
        html=js;
        showhtml();
    }

    private void showhtml(){
        // web is null until onCreateView runs; until then addjs only stores the text.
        if(web!=null) web.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
    }
}
