/*
 * Shows a checkable list of pet entries for one pet type and broadcasts the ticked ones as JSON.
 * The constructor stores a JSON string in the static js along with a zone and a type.
 * onActivityCreated calls setlist, which finds the first "sets" entry whose ty matches petType and
 * builds litem rows from its comma-separated selectpets, in reverse order. It ticks the rows whose
 * id appears in petval and binds them through myadapter. Checkbox changes write back into the
 * shared mdata rows, and the save button turns them, through getsave, into a savelist payload sent
 * as a RECEIVER_ACTION broadcast.
 */
package com.belrevik.yuntyrj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_fuben extends Fragment {
	
	private View rootView;
	public static final String RECEIVER_ACTION = "ty_receiver_save";
	private myadapter myadap;
	public ListView lv;
	private List<litem> mdata;
	private CheckBox checkBox;
	private Spinner spinner1,spinner2;
	/**
	 * Static, so every instance shares the JSON passed to the most recent constructor call.
	 */
	public static String js;
	public PopupWindow popupWindow = new PopupWindow();
	private String petName = "";
	private String petValue = "";
	private int zone,petType;
	private String spareName3 = "";
	private String spareName4 = "";
	private String spareName5 = "";
	public json_config jc;
	/**
	 * Only records its arguments; the list is built later in setlist.
	 */
	public frag_fuben(String mjs,int z,int t)
	{
		js = mjs;
		zone = z;
		petType = t;
		Log.v("buyselljs:",js);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // inflate view
	    rootView = inflater.inflate(R.layout.view_list_fuben, container, false);
	    lv = (ListView)rootView.findViewById(R.id.lv);
	    
	    Button save = (Button)rootView.findViewById(R.id.savebt);
	    // getsave reads the tick states already stored in mdata, so setlist must have built the
	    // list before a click; the payload travels under the extra "save".
	    save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String data = getsave();
				Intent intentr = new Intent(RECEIVER_ACTION);
				intentr.putExtra("save", data);
				getActivity().sendBroadcast(intentr);
				Toast.makeText(getActivity(),"保存设置",Toast.LENGTH_SHORT).show();
			}
	    	
	    });
	    
	    return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("produce:","CALL setlist");
		setlist();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Joins the ids of checked rows with commas and wraps them as
	 * {"savelist":[{"<petName>":"<ids>"}]}. An id containing a dash contributes only the part
	 * after the first dash. Example: "a-12" checked, "7" checked and "b-3" unchecked give "12,7",
	 * so with petName cat the result is {"savelist":[{"cat":"12,7"}]}. A row with an empty caption
	 * ends the scan.
	 */
	public String getsave()
	{
		String ret = "";
		for (int i=0;i<mdata.size();i++)
		{
			litem t = mdata.get(i);
			if (t.getcap().isEmpty()){
				break;
			}
			// Checked rows each add a comma, except the last row; a trailing comma is cut below.
			if (i == mdata.size()-1)	
			{
				if (mdata.get(i).getck())
				{
					String[] id = t.getid().split("-");
					if (id.length < 2)
					{
						ret = ret + t.getid();
					}
					else
					{
						ret = ret + id[1];
					}
					
				}
			}
			else
			{
				if (mdata.get(i).getck())
				{
					String[] id = t.getid().split("-");
					if (id.length < 2)
					{
						ret = ret + t.getid() + ",";
					}
					else
					{
						ret = ret + id[1] + ",";
					}
				}
			}
		}
		// Needed when the last checked row is not the final row: checked, checked, unchecked
		// leaves "12,7," before this cut.
		if (ret.endsWith(","))ret = ret.substring(0, ret.length()-1);
		ret = "{\"" + petName + "\":\"" + ret + "\"}";
		ret = "{\"savelist\":[" + ret + "]}";
		return ret;
	}
	public void setlist()
	{
	    // With an empty js no rows or adapter are created.
	    if (js.isEmpty()) return;
		mdata = new ArrayList<litem>();
		litem mlitem;
		try {
			Log.v("json:",js);
			JSONObject jb = new JSONObject(js);
			for (int i=0;i<jb.getJSONArray("sets").length();i++)
			{
				JSONObject o = (JSONObject)jb.getJSONArray("sets").get(i);
				// Only the first set whose ty equals petType is used, because the break after the
				// inner loop ends the scan.
				if (o.getInt("ty") != petType) continue;
				
				petName = o.getString("petna");
				String list = o.getString("selectpets");
				String vall = o.getString("petval");
				String[] strlist = list.split(",");
				String[] sval = vall.split(",");
				// Walks selectpets from last to first, so the list shows them in reverse order;
				// empty pieces from doubled or trailing commas are skipped.
				for (int k=strlist.length-1;k>=0;k--)
				{
					if (strlist[k].isEmpty())
					{
						continue;
					}
					String ids = strlist[k];
					// For an entry such as "a-12" the compared id is "12"; entries with no dash or
					// with several dashes are compared whole.
					if (strlist[k].split("-").length == 2)
					{
						ids = strlist[k].split("-")[1];
					}
					// an entry is checked when its id is listed in petval
					boolean find = false;
					for (int j=0;j<sval.length;j++)
					{
						if (ids.equals(sval[j]))
						{
							find = true;
							break;
						}
					}
					if (find == false)
					{
						mlitem = new litem(strlist[k],false);
					}
					else
						mlitem = new litem(strlist[k],true);
					mdata.add(mlitem);
				}
				break;
			}
			
		} catch (JSONException e) {
			// A JSON error keeps the rows read so far, and the adapter below is still attached.
			e.printStackTrace();
		}
		myadap = new myadapter(getActivity(),mdata);
		myadap.notifyDataSetChanged();
		lv.setAdapter(myadap);
	}
	/**
	 * One row: id and caption both start as the raw selectpets entry, and ck holds the tick that
	 * getsave reads.
	 */
	class litem{
	  	private Boolean ck;
	  	private String cap;
	  	private String id;
	  	private String nub;
	  	public litem(){}
	  	public litem(String pv,boolean checked) throws JSONException
	  	{
		  	this.id = pv;
		  	this.cap = pv;
		  	this.ck = checked;
	  	}
	  	public void setcap(String value)
	  	{
		  	cap = value;
	  	}
	  	public void setck(Boolean value)
	  	{
		  	ck = value;
	  	}
	  	public String getid()
	  	{
		  	return id;
	  	}
	  	public String getcap()
	  	{
		  	return cap;
	  	}
	  	public boolean getck()
	  	{
		  	return ck;
	  	}
  	}
	/**
	 * Binds rows to pet_items views, reusing convertView with a Viewitem holder kept in its tag.
	 */
	class myadapter extends BaseAdapter
	{
		private LayoutInflater minflater;
		private List<litem> mdata;
		private class Viewitem
		{
			TextView cap;
			CheckBox ck;
		}
		public myadapter(Context cct,List<litem> data)
		{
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
				convertView = minflater.inflate(R.layout.pet_items, parent,false);
				it = new Viewitem();
				it.cap = (TextView)convertView.findViewById(R.id.txt1);
				it.ck = (CheckBox)convertView.findViewById(R.id.ck1);
				convertView.setTag(it);
			} else {
				it = (Viewitem)convertView.getTag();
			}
			final litem item = mdata.get(position);
			it.cap.setText(item.getcap());
			// The checkbox tag records which caption its listener was made for, so a new listener
			// is attached only when a recycled view now shows a different row.
			if (it.ck.getTag() != item.getcap())
			{
				it.ck.setTag(item.getcap());
			    it.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			    {
			    	@Override
			    	public void onCheckedChanged(CompoundButton arg0,
			    			boolean arg1) {
			    		item.setck(arg1);
			    	}
			    	   
			    });
			}
		    // Runs after the listener is in place, so the listener writes this same value back
		    // into the row.
		    it.ck.setChecked(item.getck());
			return convertView;
		}
	}
}
