/*
 * Opens a WebView on the address passed in the url extra.
 */
package com.belrevik.yuntyrj;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra.
 */
public class web_page extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        WebView web=(WebView)findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, links would leave the app for a browser; with one, they load in
        // this view.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
