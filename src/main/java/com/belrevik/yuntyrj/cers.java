/*
 * Computes an identity string for the installed package. It reads the package's signatures from
 * the PackageManager, hashes the first one with SHA-1 and formats the 20-byte digest as text. Any
 * failure is logged and gives an empty string.
 */
package com.belrevik.yuntyrj;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * The SHA-1 fingerprint of the package's first signing certificate.
 */
public class cers {
    private Context context;

    public cers(Context context){
        this.context=context;
    }

    /**
     * Upper-case hex pairs joined by ':'; "" when the package has no signature.
     */
    public String getCertificateSHA1Fingerprint(){
        try {
            PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            if(info.signatures==null||info.signatures.length==0) return "";
            // Only the first signature is hashed; further signing certificates do not change the
            // result.
            byte[] digest=MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder builder=new StringBuilder();
            for(int i=0;i<digest.length;i++){
                if(i>0) builder.append(':');
                // &0xff treats the byte as 0 to 255, so -1 prints as FF; 20 bytes give 20 pairs
                // and 19 colons.
                builder.append(String.format("%02X",digest[i]&0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
