/*
 * Queues a download of the given address with the system DownloadManager using a plain request.
 * Failures such as a bad address are logged and swallowed.
 */
package com.belrevik.yuntyrj;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * Hands a download to the system's DownloadManager.
 */
public class update_apk {
    private Context context;

    public update_apk(Context context){
        this.context=context;
    }

    public void downApk(String url){
        try {
            DownloadManager manager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The request sets no title or destination, so the system defaults apply.
            manager.enqueue(new DownloadManager.Request(Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
