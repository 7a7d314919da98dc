/*
 * Shows a list of orders parsed from a static JSON string and lets the user pick one to withdraw
 * through a broadcast. addjs decodes incoming text with jmcls into the static jsstr. While the
 * fragment is resumed, a Handler repeatedly calls setlist, which builds the rows and adapter on
 * its first successful run and afterwards calls update to refill the same list in place. getsave
 * puts the id of the first row whose ck is TRUE into the static fid and asks for confirmation in a
 * dialog. On yes it sends a RECEIVER_ACTION broadcast with exe 2 and that id.
 */
package com.belrevik.yuntyrj;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_ord extends Fragment {
	
	public static final String RECEIVER_ACTION = "ty_receiver_save";
	private myadapter myadap;
	private ListView listView;
	private List<litem> mdata;
	private CheckBox checkBox;
	private Spinner spinner1,spinner2;
	/**
	 * Static, so the decoded JSON is shared by every instance and outlives view recreation.
	 */
	public static String jsstr;
	public PopupWindow popupWindow = new PopupWindow();
	private String orderName1 = "";
	private String orderName2 = "";
	private String orderName3 = "";
	private String orderName4 = "";
	private String orderName5 = "";
	private int pos;
	private CustomViewpager viewPager;
	/**
	 * Static; holds the id chosen by the latest getsave and is read when the dialog's yes button
	 * is clicked.
	 */
	public static String fid = "";
	/**
	 * Created without a Looper argument, so it posts to the thread that builds the fragment,
	 * normally the main thread, where the callbacks may touch views.
	 */
	private final Handler myh = new Handler();
	public frag_ord(CustomViewpager mvp,int p) {
	    
	    pos = p;
	    viewPager = mvp;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    // inflate view
	    View view = inflater.inflate(R.layout.view_list_ord, container, false);
	    listView = (ListView)view.findViewById(R.id.lv1);
	    viewPager.setObjectForPosition(view, pos);
	    return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
	    // Starts a self-reposting poll on the main thread. The first run is after 1 s. It then
	    // repeats every 10 s once data has loaded and every 1 s while no JSON has arrived.
	    // onPause removes it.
	    myh.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            if (setlist())
	            {
	                myh.postDelayed(this, 10000);
	            }
	            else
	            {
	                myh.postDelayed(this, 1000);
	            }
	        }
	    }, 1000);
	    super.onResume();
	}
	@Override
	public void onPause() {
	    // Removing every callback stops the poll; otherwise the Runnable would keep reposting
	    // while paused, and each resume would add another one.
	    myh.removeCallbacksAndMessages(null);
	    super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * Null or empty input is ignored, so jsstr keeps its previous value; otherwise the result of
	 * gzdencode replaces it and the next poll picks it up.
	 */
	public void addjs(String js)
	{
		jmcls dec = new jmcls();
    	if (js != null && !js.isEmpty())
		{
    		jsstr = dec.gzdencode(js);
		}
	}
	
	/**
	 * Returns "" on every path; its effect is the toast or the dialog.
	 */
	public String getsave()
	{
	    // fid is cleared first, then takes the id of the first checked row; with none checked the
	    // empty check below shows the toast.
	    fid = "";
		for (int i=0;i<mdata.size();i++)
		{
			litem t = mdata.get(i);
			// An empty caption stops the search, so rows after it are never considered.
			if (t.getcap().isEmpty()){
				break;
			}
			if (Boolean.TRUE.equals(t.ck)) {
				fid = t.getid();
				break;
			}
		}
		
		
		if (fid.isEmpty())
		{
		    Toast.makeText(getActivity(),"先勾选一个，再点撤退",Toast.LENGTH_SHORT).show();
		    return "";
		}
		// The broadcast is sent only from the positive button and reads fid at click time; the
		// negative button just closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("提示");
		dialog.setMessage("是否确定要撤退[],id："+fid+"?");
		dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intentr = new Intent(RECEIVER_ACTION);
				intentr.putExtra("exe", 2);
				intentr.putExtra("arg", fid);
				getActivity().sendBroadcast(intentr);
			}
		});
		dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		dialog.show();
		return "";
	}
	/**
	 * Refills the existing mdata in place rather than replacing it, so the adapter already bound
	 * to that list sees the new rows after notifyDataSetChanged. Makes no change when there is no
	 * JSON or no list yet.
	 */
	public void update()
	{
	    if (jsstr == null || jsstr.isEmpty()) return;
	    if (mdata == null) return;
        // Because the list is cleared first, a JSON error leaves only the orders parsed before it.
        mdata.clear();
        try {
            Log.v("json:",jsstr);
            JSONObject jb = new JSONObject(jsstr);
            for (int i=0;i<jb.getJSONArray("ords").length();i++)
            {
                JSONObject o = (JSONObject)jb.getJSONArray("ords").get(i);
                // Each "ords" object must have jianli, xuqiu, leixin, teshu and id; a missing key
                // throws and skips the remaining orders.
                litem mlitem = new litem(o.getString("jianli"),o.getString("xuqiu"),o.getString("leixin"),o.getString("teshu"),o.getString("id"));
                mdata.add(mlitem);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myadap.notifyDataSetChanged();
        
	}
	/**
	 * Returns false only when no JSON has arrived, which keeps the poll at 1 s. Once the list view
	 * has rows it delegates to update; otherwise it builds a fresh mdata and adapter. Example: a
	 * first poll with empty jsstr returns false; after addjs, the next poll binds the adapter and
	 * later polls only update.
	 */
	public boolean setlist()
	{
	    if (jsstr == null || jsstr.isEmpty()) return false;
	    // getCount comes from the bound adapter, so it is above zero only after a non-empty list
	    // was bound; with zero orders every poll rebuilds the adapter.
	    if (listView != null && listView.getCount() > 0) 
	    {
	        update();
	        return true;
	    }
		mdata = new ArrayList<litem>();
	    
		try {
			Log.v("json:",jsstr);
			JSONObject jb = new JSONObject(jsstr);
			for (int i=0;i<jb.getJSONArray("ords").length();i++)
			{
				JSONObject o = (JSONObject)jb.getJSONArray("ords").get(i);
				litem mlitem = new litem(o.getString("jianli"),o.getString("xuqiu"),o.getString("leixin"),o.getString("teshu"),o.getString("id"));
				mdata.add(mlitem);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (listView == null)
		{
		    // Falls back to looking the list up in the activity when onCreateView has not set it.
		    listView = (ListView)getActivity().findViewById(R.id.lv1);
		}
		try
		{
            if (listView != null)
            {
                myadap = new myadapter(getActivity(),mdata);
                myadap.notifyDataSetChanged();
                listView.setAdapter(myadap);    
            }
		}
		catch(Exception ex)
		{
		    
		}

		// Returns true even when parsing failed or no view was found, so the poll moves to the 10
		// s interval.
		return true;
	}
	/**
	 * Holds the four text columns and the id of one order; ck is only read by getsave.
	 */
	class litem{
	  	private String cap;
	  	private String cap2;
	  	private String cap3;
	  	private String cap4;
	  	private Boolean ck;
	  	private String id;
	  	public litem(String cap1,String cap2,String cap3,String cap4,String id) throws JSONException
	  	{
	  	    this.id = id;
		  	this.cap = cap1;
		  	this.cap2 = cap2;
		  	this.cap3 = cap3;
		  	this.cap4 = cap4;
	  	}
	  	public void setcap(String value)
	  	{
		  	cap = value;
	  	}
	  	public void setcap2(String value)
	  	{
		  	cap2 = value;
	  	}
	  	public void setcap3(String value)
	  	{
		  	cap3 = value;
	  	}
	  	public void setcap4(String value)
	  	{
		  	cap4 = value;
	  	}
	  	public void setid(String value)
	  	{
	  	    id = value;
	  	}
	  	public String getcap()
	  	{
		  	return cap;
	  	}
	  	public String getcap2()
	  	{
		  	return cap2;
	  	}
	  	public String getcap3()
	  	{
		  	return cap3;
	  	}
	  	public String getcap4()
	  	{
		  	return cap4;
	  	}
        public String getid()
        {
            return id;
        }
  	}
	/**
	 * Binds each order to items_ord, writing the four captions and the id into views held by a
	 * Viewitem stored in the recycled convertView's tag.
	 */
	class myadapter extends BaseAdapter
	{
		private LayoutInflater minflater;
		private List<litem> mdata;
		class Viewitem
		{
			TextView cap;
			TextView cap2;
			TextView cap3;
			TextView cap4;
			TextView id;
		}
		public myadapter(Context cct,List<litem> data)
		{
		    
		    if (cct == null) return;
			minflater = LayoutInflater.from(cct);
			mdata = data;
		}
		@Override
		public int getCount() {
			return mdata.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mdata.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Viewitem it;
			if (convertView == null)
			{
				convertView = minflater.inflate(R.layout.items_ord, parent,false);
				it = new Viewitem();
				it.cap = (TextView)convertView.findViewById(R.id.i_1);
				it.cap2 = (TextView)convertView.findViewById(R.id.i_2);
				it.cap3 = (TextView)convertView.findViewById(R.id.i_3);
				it.cap4 = (TextView)convertView.findViewById(R.id.i_4);
				it.id = (TextView)convertView.findViewById(R.id.i_7);
				convertView.setTag(it);
			} else {
				it = (Viewitem)convertView.getTag();
			}
			final litem item = mdata.get(position);
			it.cap.setText(item.getcap());
			it.cap2.setText(item.getcap2());
			it.cap3.setText(item.getcap3());
			it.cap4.setText(item.getcap4());
			it.id.setText(item.getid());
			return convertView;
		}
	}
}
