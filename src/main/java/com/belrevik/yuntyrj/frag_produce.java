/*
 * Shows and edits a list of item rules (item id, quantity, operation, cost) for one item type
 * taken from a JSON config string, and sends changes out as broadcasts. The constructor stores the
 * JSON in the static js field. onActivityCreated builds the json_config lookup and calls setlist,
 * which picks the "sets" entry whose "ty" equals itemType, fills the headers, the checkbox and
 * mdata, and attaches myadapter. The add and delete buttons edit mdata in place and refresh the
 * adapter. Save serializes mdata through getsave and broadcasts it under "save", and the one-key
 * button broadcasts "onekey"; update re-reads js into the existing list and works only after
 * setlist has run.
 */
package com.belrevik.yuntyrj;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_produce extends Fragment {
	/**
	 * Broadcast action shared with frag_qita; both the "save" and "onekey" messages use it.
	 */
	public static final String RECEIVER_ACTION = "ty_receiver_save";
	private TextView header1;
	private TextView header2;
	private TextView header3;
	private TextView header4;
	public PopupWindow popupWindow = new PopupWindow();
	private Spinner categorySpinner;
	private Spinner operationSpinner;
	private Spinner spinner3;
	private Spinner itemSpinner;
	private EditText quantityInput;
	private EditText costInput;
	private CheckBox checkBox;
	private View rootView;
	public ListView lv;
	/**
	 * Created by setlist and shared by reference with myadapter, so edits here show after
	 * notifyDataSetChanged; stays null if js is empty.
	 */
	private List<litem> mdata;
	private myadapter myadap;
	/**
	 * Static, so constructing another instance replaces the JSON that every instance reads in
	 * setlist and update.
	 */
	public static String js;
	/**
	 * Filled by setlist from "na1".."na4" of the matching set; getsave uses them as the JSON keys
	 * of the saved columns.
	 */
	private String keyName1="";
	private String keyName2="";
	private String keyName3="";
	private String keyName4="";
	private String keyName5="";
	private int zone;
	private int itemType;
	public json_config jc;
	private ArrayAdapter<String> adapter;

	public frag_produce(String js_io,int zonein,int item_ty) {
		js = js_io;
		zone=zonein;
		itemType=item_ty;
		Log.v("producejs:",js);
		// mdata is still null at this point, so this call returns without parsing; the list is
		// first built by setlist.
		update();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.view_list, container, false);

		lv = (ListView)rootView.findViewById(R.id.plv);
		header1 = (TextView)rootView.findViewById(R.id.h1);
		header2 = (TextView)rootView.findViewById(R.id.h2);
		header3 = (TextView)rootView.findViewById(R.id.h3);
		header4 = (TextView)rootView.findViewById(R.id.h4);
       categorySpinner = (Spinner)rootView.findViewById(R.id.sp1);
       operationSpinner = (Spinner)rootView.findViewById(R.id.sp2);
	   quantityInput = (EditText)rootView.findViewById(R.id.t1);
	   costInput = (EditText)rootView.findViewById(R.id.t2);
	   itemSpinner = (Spinner)rootView.findViewById(R.id.sp1);
	   checkBox = (CheckBox)rootView.findViewById(R.id.ck1);

		Button btnsave = (Button)rootView.findViewById(R.id.savebt);
		Button btnonekey = (Button)rootView.findViewById(R.id.onekey);
		// Runs before onActivityCreated, so getspilist creates jc itself when it is still null.
		getspilist(categorySpinner);
		btnonekey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("一键添加常用物品，目前设置的物品会被覆盖掉，是否确认？");
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the broadcast is sent; this fragment's list is not changed here,
						// only by whatever handles RECEIVER_ACTION.
						Intent intent = new Intent(RECEIVER_ACTION);
						intent.putExtra("onekey", "1");
						getActivity().sendBroadcast(intent);
						Toast.makeText(getActivity(),"一键添加常用物品",Toast.LENGTH_SHORT).show();
					}
				});
				builder.show();
			}
		});

		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String savejson=getsave();
				Intent intent = new Intent(RECEIVER_ACTION);
				intent.putExtra("save", savejson);
				getActivity().sendBroadcast(intent);
				Toast.makeText(getActivity(),"保存设置",Toast.LENGTH_SHORT).show();
			}
		});

		Button btnadd = (Button)rootView.findViewById(R.id.addbt);
		btnadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Boolean isexist = false;
				// The spinner shows names; jc maps the selected name to its numeric id, falling
				// back to id 0 if the lookup throws.
				String curstr = categorySpinner.getSelectedItem().toString(); // 名字转换成ID
				int curid=0;
				try {
					curid=jc.get_id(curstr);
				} catch (JSONException e) {
					e.printStackTrace();
					curid=0;
				}
				int quantity=0;
				int needcost=0;
				try{
					// Both fields must hold integers: quantity "5" with cost "" fails on the cost
					// and aborts the add with a toast.
					quantity = Integer.parseInt(quantityInput.getText().toString());
					needcost = Integer.parseInt(costInput.getText().toString());
				}
				catch (Exception e){
					Toast.makeText(getActivity(),"请输入数量要数字类型",Toast.LENGTH_LONG).show();
					return;
				}
				// The operation is stored by spinner position; litem shows position 0 as "不操作" and
				// any other as "卖掉".
				int curop=operationSpinner.getSelectedItemPosition();
				// Ids are compared as strings, so each id can appear only once in the list.
				for (int i=0;i<mdata.size();i++){
					litem dat = mdata.get(i);
					if (dat.getid().equalsIgnoreCase(String.valueOf(curid))==true) {
						isexist=true;
						Toast.makeText(getActivity(),"已经有重复的物品添加了，先删除原来的物品",Toast.LENGTH_LONG).show();
						break;
					}
				}
				if (isexist==false) {
					try {
						litem itm = new litem(String.valueOf(curid),String.valueOf(quantity), String.valueOf(curop),String.valueOf(needcost));
						// New items go to the top of the list, and so first in the columns written
						// by getsave.
						mdata.add(0, itm);
						if (myadap != null) {
							myadap.notifyDataSetChanged();
						}
						Toast.makeText(getActivity(), "添加物品成功！", Toast.LENGTH_SHORT).show();
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}
		});

		Button btndel = (Button)rootView.findViewById(R.id.delbt);
		btndel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Counts checked rows first so the confirmation can show how many will go.
				int s=0;
				for (int i=0;i<mdata.size();i++){
					litem dat=mdata.get(i);
					if (dat.getck()==true)s++;
				}
				if (s==0){
					Toast.makeText(getActivity(), "请选择要删除的列表勾起来", Toast.LENGTH_LONG).show();
				}
				else {
					if (s > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("提示");
						builder.setMessage("你确定要删除这" + s + "条记录吗?");
						builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Walks from the end so removing index i does not shift rows not
								// yet visited; with rows 1 and 2 of 3 checked, 2 is removed, then
								// 1.
								for (int i = mdata.size() - 1; i >= 0; i--) {
									litem dat = mdata.get(i);
									if (dat.getck() == true) {
										mdata.remove(i);
										myadap.notifyDataSetChanged();
									}
								}
							}
						});
						builder.show();
					}
				}
			}
		});
		return rootView;
	}
	//获取设置项目的下拉表的内容，用来填充下拉表的数据
	public void getspilist(Spinner sp){
		String result ="";
		try{
			if (jc==null)jc = new json_config(getActivity(),"setitem.dat");
			result = jc.get_list();
			String[] list = result.split(",");
			if (list.length>0) {
				adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, list);
				sp.setAdapter(adapter);
			}
		}
		catch (Exception e){

		}

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// 建立json数据交换类
		jc = new json_config(getActivity(),"setitem.dat");
		Log.v("produce:","CALL setlist");
		setlist();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	/**
	 * Builds one row per litem, showing item name, quantity, operation text and cost, with a
	 * checkbox that writes back into the item.
	 */
	class myadapter extends BaseAdapter{
		private LayoutInflater minflater;
		private List<litem> mdata;

		public myadapter(Context ct,List<litem> ls){
			minflater = LayoutInflater.from(ct);
			this.mdata = ls;
		}

		@Override
		public int getCount() {
			return mdata.size();
		}

		@Override
		public Object getItem(int i) {
			return mdata.get(i);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Viewitem it;
			if(view == null){
				view = minflater.inflate(R.layout.list_item, parent, false);
				it = new Viewitem();
				it.cap = (TextView)view.findViewById(R.id.v1);
				it.val = (TextView)view.findViewById(R.id.v2);
				it.cap2= (TextView)view.findViewById(R.id.v3);
				it.val2= (TextView)view.findViewById(R.id.v4);
				it.ck  = (CheckBox)view.findViewById(R.id.ck);
				view.setTag(it);
			}else{
				it = (Viewitem)view.getTag();
			}
			final litem item = mdata.get(pos);
			it.cap.setText(item.getcap());
			it.val.setText(item.getval());
			it.cap2.setText(item.getcap2());
			it.val2.setText(item.getval2());
			// The tag is compared by reference, so the listener is replaced whenever the row now
			// shows a caption that is not the very same string object.
			if (it.ck.getTag()!=item.getcap()){
				it.ck.setTag(item.getcap());
				it.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.setck(isChecked)	;
					}
				});
			}
			// Runs after the rebinding, so the callback it fires writes item's own state back to
			// item.
			it.ck.setChecked(item.getck());
			return view;
		}

		private class Viewitem{
			TextView cap;
			TextView val;
			TextView cap2;
			TextView val2;
			CheckBox ck;
		}
	}

	/**
	 * One list row; cap holds the item name from jc, cap2 the operation text, val the quantity and
	 * val2 the cost as written by getsave.
	 */
	class litem{
		private String id;
		private String cap;
		private String cap2;
		private String val;
		private String val2;
		private String val3;
		private Boolean checked;
		private String operation;
		private String cost;

		public litem(){

		}

		public void setop(String op){
			operation=op;
		}

		public void setcost(String m){
			cost=m;
		}

		/**
		 * i must parse as an integer, since the name is looked up by numeric id; a non-numeric id
		 * throws NumberFormatException, which the JSONException handlers do not catch.
		 */
		public litem(String i,String v,String op,String val2)throws JSONException{

			id=i;
			operation=op;
			cost=val3;
			cap=jc.get_name(Integer.parseInt(i));
			// Only "0" (case-insensitive compare) counts as no operation; every other value is
			// shown as sell.
			if (op.equalsIgnoreCase("0"))cap2="不操作";
			else cap2="卖掉";
			val=v;
			this.val2=val2;
			checked=false;
		}

		public void setid(String v){
			id=v;
		}

		public void setcap(String v){
			cap=v;
		}

		public void setcap2(String v){
			cap2=v;
		}

		public void setval(String v){
			val=v;
		}

		public void setval2(String v){
			val2=v;
		}

		public void setval3(String v){
			val3=v;
		}

		public void setck(Boolean v){
			checked=v;
		}

		public String getop(){
			return operation;
		}

		public String getcost(){
			return  cost;
		}

		public String getid(){
			return id;
		}

		public String getcap(){
			return cap;
		}

		public String getcap2(){
			return cap2;
		}

		public String getval(){
			return val;
		}

		public String getval2(){
			return val2;
		}

		public String getval3(){
			return val3;
		}

		public boolean getck(){
			return checked;
		}
	}

	/**
	 * Builds four comma-joined columns in list order, e.g. items (3, qty 5, op 0, cost 10) and (7,
	 * 1, 1, 0) give {"savelist":[{k1:"3,7"},{k2:"5,1"},{k4:"10,0"},{k3:"0,1"}]} with keyName1..4
	 * as keys.
	 */
	public String getsave(){
		String quantities="";
		String ids="";
		String ops="";
		String costs="";
		for (int i=0;i<mdata.size();i++){
			litem litm= mdata.get(i);
			// The last item gets no trailing comma, so the columns join without a trailing
			// separator.
			if (i==mdata.size()-1){
				ids=ids+litm.getid();
				quantities=quantities+litm.getval();
				costs=costs+litm.getval2();
				ops=ops+litm.getop();
			}
			else {
				ids=ids+litm.getid()+",";
				quantities=quantities+litm.getval()+",";
				costs=costs+litm.getval2()+",";
				ops=ops+litm.getop()+",";
			}
		}
		if (ids.length()>0&&ids.substring(ids.length()-1).equals(","))ids=ids.substring(0,ids.length()-1);
		String outjs="";

		// Values are concatenated as raw text, and the cost column (keyName4) is written before
		// the operation column (keyName3).
		outjs +=  "{\""+this.keyName1+"\":\""+ids+"\"}";
		outjs +=  ",{\""+this.keyName2+"\":\""+quantities+"\"}";
		outjs +=  ",{\""+this.keyName4+"\":\""+costs+"\"}";
		outjs +=  ",{\""+this.keyName3+"\":\""+ops+"\"}";

		// The checkbox's tag holds the key read from "cks"; its state is added as a JSON boolean,
		// not a string.
		if (!(""+checkBox.getTag()).equals("")){
			String bl=checkBox.isChecked()?"true":"false";
			outjs +=  ",{\""+checkBox.getTag()+"\":"+bl+"}";
		}
		outjs = "{\"savelist\":["+outjs+"]}";
		return  outjs;
	}

	/**
	 * Uses the first set whose "ty" matches itemType; if none matches, mdata stays empty but the
	 * adapter is still attached.
	 */
	public void setlist(){
		if (js.isEmpty())return;
		mdata = new ArrayList<>();
		try {
			Log.v("json:",js);
			JSONObject js1 = new JSONObject(js);
			int iLengthSets = js1.getJSONArray("sets").length(); //得到数组长度
			for (int i=0;i<=iLengthSets-1;i++) {
				JSONObject jbj = (JSONObject) js1.getJSONArray("sets").get(i);
				if (jbj.getInt("ty") == itemType){
					keyName1 = jbj.getString("na1");
					keyName2 = jbj.getString("na2");
					keyName3 = jbj.getString("na3");
					keyName4 = jbj.getString("na4");
					String items = jbj.getString("arg1");
					String quantities = jbj.getString("arg2");
					String operations = jbj.getString("arg3");
					String costs_js = jbj.getString("arg4");
					// An empty column becomes "0", so a set with no items still yields one row
					// with id 0.
					if (items.isEmpty())items="0";
					String[] itemarray = items.split(",");
					if (quantities.isEmpty())quantities="0";
					String[] quantity_array = quantities.split(",");
					if (operations.isEmpty())operations="0";
					String[] operation_array = operations.split(",");
					if (costs_js.isEmpty())costs_js="0";
					String[] costs_array = costs_js.split(",");
					// "head" must hold at least four comma-separated titles, one per header.
					String[] heads = jbj.getString("head").split(",");

					header1.setText(heads[0]);
					header2.setText(heads[1]);
					header3.setText(heads[2]);
					header4.setText(heads[3]);

					checkBox.setText(jbj.getString("ckna"));
					checkBox.setTag(jbj.getString("cks"));
					checkBox.setChecked(jbj.getBoolean("ck"));
					// Each column is indexed by the item's position, so the other columns need at
					// least as many entries as "arg1".
					for (int k=0;k<=itemarray.length-1;k++){
						litem lit = new litem(itemarray[k],quantity_array[k],operation_array[k],costs_array[k]);
						mdata.add(lit);
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		myadap = new myadapter(getActivity(),mdata);
		myadap.notifyDataSetChanged();
		lv.setAdapter(myadap);
	}

	/**
	 * Re-reads the matching set into the existing list instead of replacing it, so the adapter
	 * keeps working on the same object.
	 */
	public void update(){
		if (js.isEmpty())return;
		if (mdata == null) return;
		mdata.clear();
		try {
			JSONObject js1 = new JSONObject(js);
			int iLengthSets = js1.getJSONArray("sets").length(); //得到数组长度
			for (int i = 0; i <= iLengthSets-1; i++) {
				JSONObject jbj = (JSONObject) js1.getJSONArray("sets").get(i);
				if (jbj.getInt("ty") == itemType) {
					String items = jbj.getString("arg1");
					String quantities = jbj.getString("arg2");
					String operations = jbj.getString("arg3");
					String costs_js = jbj.getString("arg4");
					// Unlike setlist, empty columns are not replaced with "0" before splitting.
					String[] itemarray = items.split(",");
					String[] quantity_array = quantities.split(",");
					String[] operation_array = operations.split(",");
					String[] costs_array = costs_js.split(",");
					for (int k = 0; k <= itemarray.length-1; k++) {
						litem lit = new litem(itemarray[k], quantity_array[k], operation_array[k], costs_array[k]);
						this.mdata.add(lit);
					}
					break;
				}
			}
			// mdata is non-null only after setlist has run, and that run also created myadap.
			myadap.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
