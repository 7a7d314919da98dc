/*
 * Turns packed server text back into a string in one pass: decode, inflate, read. Host.pack in the
 * tests does the same steps in reverse.
 */
package com.belrevik.yuntyrj;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the server's packed data: Base64 without line breaks, then gzip, then gb2312 text.
 */
public class jmcls {
    /**
     * Returns "" on any failure.
     */
    public String gzdencode(String str){
        try {
            // Base64 text is ASCII, so reading it as gb2312 gives the same bytes.
            byte[] decode=Base64.decode(str.getBytes("gb2312"),Base64.NO_WRAP);
            GZIPInputStream gzip=new GZIPInputStream(new ByteArrayInputStream(decode));
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] buffer=new byte[256];
            int n;
            // Reads 256 bytes at a time until read returns -1.
            while((n=gzip.read(buffer))>=0){
                out.write(buffer,0,n);
            }
            return new String(out.toByteArray(),"gb2312");
        } catch (Exception e) {
            // Bad Base64, data that is not gzip, a null str or an unknown charset all land here.
            return "";
        }
    }
}
