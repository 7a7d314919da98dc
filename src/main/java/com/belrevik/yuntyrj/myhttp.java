/*
 * Runs one blocking GET per gethttp call in the calling thread. It packs the outcome into a
 * Message and sends it to a Handler on the main looper, which passes it to getmsg. Callers
 * subclass myhttp, override getmsg and call gethttp off the main thread; every call sends exactly
 * one message.
 */
package com.belrevik.yuntyrj;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET in the caller's thread; the result reaches getmsg on the main thread:
 * what=100 with the body bytes in obj and the caller's id in arg1, or what=33 with the error text.
 */
public class myhttp {
    /**
     * Bound to the main looper, so getmsg runs on the main thread whatever thread called gethttp.
     */
    private Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            getmsg(msg);
        }
    };

    public void gethttp(String url,int id){
        Message msg=handler.obtainMessage();
        try {
            HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
            // Each limit is 8000 ms: up to about 8 s to connect, and up to 8 s more for each read
            // that stalls.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code=conn.getResponseCode();
            // Example: a 404 gives what=33 and obj "http 404"; arg1 is set only on success.
            if(code>=400){
                msg.what=33;
                msg.obj="http "+code;
            }
            else{
                InputStream in=conn.getInputStream();
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                byte[] buffer=new byte[1024];
                int n;
                while((n=in.read(buffer))>=0){
                    out.write(buffer,0,n);
                }
                in.close();
                msg.what=100;
                msg.obj=out.toByteArray();
                msg.arg1=id;
            }
            conn.disconnect();
        } catch (Exception e) {
            msg.what=33;
            msg.obj=e.toString();
        }
        handler.sendMessage(msg);
    }

    /**
     * Empty here; subclasses override it to handle both codes.
     */
    public void getmsg(Message msg){
    }
}
