/*
 * Loads a JSON object from a named asset once, in the constructor, and answers lookups against it
 * both ways. If the asset is missing or not JSON, the table stays empty: get_list gives "", and
 * get_id and get_name throw.
 */
package com.belrevik.yuntyrj;

import android.content.Context;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item table of an asset file {"<id>":"<name>", ...}: names by id and ids by name.
 */
public class json_config {
    private JSONObject items=new JSONObject();

    public json_config(Context ct,String name){
        try {
            InputStream in=ct.getAssets().open(name);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            items=new JSONObject(new Scanner(in,"utf-8").useDelimiter("\\A").next());
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All item names in file order, joined by ",".
     */
    public String get_list(){
        StringBuilder builder=new StringBuilder();
        Iterator<String> keys=items.keys();
        while(keys.hasNext()){
            if(builder.length()>0) builder.append(",");
            builder.append(items.optString(keys.next()));
        }
        return builder.toString();
    }

    /**
     * A linear scan that returns the first id whose name matches exactly, e.g. {"3":"apple"} gives
     * 3 for apple; it throws when nothing matches. A key that is not a whole number makes parseInt
     * throw NumberFormatException.
     */
    public int get_id(String name) throws JSONException {
        Iterator<String> keys=items.keys();
        while(keys.hasNext()){
            String key=keys.next();
            if(items.getString(key).equals(name)) return Integer.parseInt(key);
        }
        throw new JSONException("没有这个物品:"+name);
    }

    public String get_name(int id) throws JSONException {
        // Looks up the id as its decimal text, so 7 reads key "7"; a missing key throws
        // JSONException.
        return items.getString(String.valueOf(id));
    }
}
