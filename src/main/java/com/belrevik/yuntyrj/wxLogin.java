/*
 * Passes straight through: shows a toast, starts Login again with the version it received, and
 * finishes itself so Back does not return here.
 */
package com.belrevik.yuntyrj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Stand-in for WeChat sign-in, an outside sign-in service that is not built here: it only says that
 * WeChat sign-in is not supported and goes back to Login with the version it was given.
 */
public class wxLogin extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this,"目前还不支持微信登录！",Toast.LENGTH_SHORT).show();
        Intent intent=new Intent(this,Login.class);
        // The version is copied under the same empty-string key MainActivity uses; it is 0 when
        // absent.
        intent.putExtra("",getIntent().getDoubleExtra("",0));
        startActivity(intent);
        finish();
    }
}
