/*
 * Runs once at launch. It reads the app's version, records the first run in the init preferences,
 * starts Login with the version under the empty-string extra key, and closes itself so Back does
 * not return here.
 */
package com.belrevik.yuntyrj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: marks the first run for Login's tip and starts Login with the app's version.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double ver=0;
        try {
            // versionName must parse as a number, e.g. 1.0; otherwise the version stays 0.
            ver=Double.parseDouble(getPackageManager().getPackageInfo(getPackageName(),0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //首次运行,让登陆页面显示提示
        SharedPreferences shares=getSharedPreferences("init",MODE_PRIVATE);
        if(!shares.contains("isfirst")){
            // commit writes synchronously, so the flag is stored before Login starts.
            shares.edit().putString("isfirst","1").commit();
        }
        Intent intent=new Intent(this,Login.class);
        intent.putExtra("",ver);//版本号
        startActivity(intent);
        finish();
    }
}
