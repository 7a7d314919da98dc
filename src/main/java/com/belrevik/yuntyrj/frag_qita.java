/*
 * Hosts a tabbed pager whose tabs come from a gzip-compressed, Base64-encoded JSON payload, one
 * frag_web page per entry, each tied to a command number. addtab decodes the payload, rebuilds the
 * pages and the tab bar, and needs onCreateView to have run because it looks up views in rootView.
 * On tab selection, and every 5 seconds between onResume and onStop, showpage broadcasts a
 * "qitacmd" request with the selected tab's command. process decodes the reply and hands its
 * "arg1" to the page of the matching tab, but only while that tab is selected.
 */
package com.belrevik.yuntyrj;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_qita extends Fragment {
	public interface show_html{
		public void showhtml(String js);
	}

	public show_html mCallback;
	ArrayList<String> title;
	List<Fragment> list;
	private int pos;
	TabLayout mtab;
	public ViewPager mview;
	private View rootView;
	static final String RECEIVER_ACTION = "ty_receiver_save";
	private ViewPager pager;
	List<tab_info> tab_list;
	/**
	 * Decoded text of the last payload that had a "list".
	 */
	private static String cachedJson = "";
	/**
	 * Command number of the last reply seen by process.
	 */
	private static int selectedCmd = -1;
	/**
	 * Bound to the main looper, so the refresh runnable runs on the UI thread; static, so it is
	 * shared by all instances.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private Runnable refreshTask;

	public frag_qita(ViewPager vpg,int posin) {
		pos = posin;
		pager = vpg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setfile, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 暂停后没有停止时旧的循环还在,先移除
		handler.removeCallbacks(refreshTask);
		// 创建循环任务：每5秒执行一次
		refreshTask = new Runnable() {
			@Override
			public void run() {
				//当前页ID
				if (mtab==null){
					// 列表还没到,过5秒再看
					handler.postDelayed(this, 5000);
					return;
				}

				// Polls only the tab currently selected; mtab is null until addtab has built the
				// tabs.
				int currentTab = mtab.getSelectedTabPosition();
				showpage(currentTab);
				// 重新调度
				handler.postDelayed(this, 5000);
			}
		};

		// 启动循环
		handler.postDelayed(refreshTask, 5000);
	}



	@Override
	public void onStop() {
		super.onStop();
		// 停止循环
		handler.removeCallbacks(refreshTask);
	}


	//在主框架发一个刷新指令去刷新当前页面
	private void showpage(int i){
		try{
				Intent intent = new Intent(RECEIVER_ACTION);
				intent.putExtra("cmd", "qitacmd");
				// The command goes quoted, e.g. cmd 12 is sent as "\"12\"". Any exception, such as
				// tabs not built yet or no activity, is swallowed and nothing is sent.
				intent.putExtra("args", "\""+ tab_list.get(i).cmd+"\"");
				getActivity().sendBroadcast(intent);
		}
		catch (Exception err){
		}
	}

	public void process(String code){
		try {
			String gbks = gzdencode(code);
			JSONObject js1 = new JSONObject(gbks);
			if (js1.isNull("cmd") == false) {
				selectedCmd = js1.getInt("cmd");
				// list and tab_list are filled together in addtab, so their indexes match.
				for (int i = 0; i <= list.size()-1; i++)
				if (selectedCmd==tab_list.get(i).cmd){
					// A reply for a tab that is not selected is dropped: cmd 12 matching tab 2
					// while tab 0 is selected forwards nothing.
					if (mtab.getSelectedTabPosition()!=i)return;
					Log.v("table_pos:"+mtab.getSelectedTabPosition()+","+tab_list.get(i).ty+",json:",js1.getString("arg1"));
					frag_web fw = (frag_web)list.get(i);
					fw.addjs(js1.getString("arg1"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty input or a payload without "list" leaves the tabs unchanged. A JSON error partway
	 * through keeps the tabs parsed so far and still builds the pager; text that is no JSON at all
	 * builds it only when earlier tabs exist.
	 */
	public void addtab(String js) throws UnsupportedEncodingException {
		String gbks;
		try {
			// An empty input skips decoding; gzdencode returns "" on any failure, so undecodable
			// input also returns at the next check.
			if (js.isEmpty())gbks = js;
			else gbks = gzdencode(js);
			if (gbks.isEmpty())return;
			JSONObject js1 = new JSONObject(gbks);
			if (js1.isNull("list") == true) return;
			cachedJson = gbks;
			// 先移除上次的页面,否则适配器按位置把旧页面找回来,新页面显示不出来
			if (mview != null) {
				mview.setAdapter(null);
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				// Only pages that were attached to a fragment manager are removed; pages never
				// shown have none.
				for (Fragment f : list) if (f.getFragmentManager() != null) ft.remove(f);
				// Commits at once so the old pages are gone before the new adapter adds pages.
				ft.commitNowAllowingStateLoss();
			}

			tab_list = new ArrayList<>();
			title = new ArrayList<>();
			list = new ArrayList<>();
			list.clear();
			int iLengthSets = js1.getJSONArray("list").length(); //得到数组长度
			for (int i = 0; i <= iLengthSets-1; i++) {
				JSONObject jbj = (JSONObject) js1.getJSONArray("list").get(i);
				tab_info tab = new tab_info();
				tab.idx=i;
				tab.name = jbj.getString("na");
				tab.cmd = jbj.getInt("cmd");
				tab.ty = jbj.getString("ty");
				// The page gets its tab index; the title comes from "na" and the command from
				// "cmd".
				frag_web fw = new frag_web(i);
				list.add(fw);
				title.add(tab.name);
				tab_list.add(tab);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 第一次来的就不是JSON,还没有页面
		if (list == null) return;
		// The adapter reads list and title live, so the new lists must be in place before it is
		// set.
		FragmentAdapter fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
		mview = (ViewPager)rootView.findViewById(R.id.sview);
		mtab = (TabLayout)rootView.findViewById(R.id.stab);
		mview.setAdapter(fragmentAdapter);
		// Clears listeners from earlier addtab calls before setupWithViewPager adds its own, so
		// listeners do not pile up on each rebuild.
		mtab.clearOnTabSelectedListeners();
		mtab.setupWithViewPager(mview);
		//先显示当前页
		showpage(0);
		mtab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int selectedTabPosition = tab.getPosition(); // 获取当前选中的Tab位置
				//当前页ID
				showpage(selectedTabPosition);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * One entry of the payload's "list"; only idx, name, cmd and ty are filled by addtab.
	 */
	class tab_info{
		int idx;    //编号
		String name;
		int cmd;
		int ftype;
		int slp;
		String ty;
		String subjs;
	}

	class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public CharSequence getPageTitle(int position) { return title.get(position); }
	}


	/**
	 * Base64-decodes the text, gunzips it in 256-byte reads until read returns -1, and decodes the
	 * bytes as gb2312; any failure returns "".
	 */
	public String gzdencode(String base64Str) {
		try {
			// Base64解码
			byte[] compressedBytes = Base64.decode(base64Str.getBytes("utf-8"),Base64.NO_WRAP|Base64.DEFAULT);
			//使用GZIPInputStream进行解压
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
			GZIPInputStream gzipinputstream = new GZIPInputStream(bais);
			byte[] buffer = new byte[256];
			int n;
			while ((n = gzipinputstream.read(buffer)) >= 0) {
				baos.write(buffer, 0, n);
			}
			return new String(baos.toByteArray(),"gb2312");
		} catch (Exception e) {
		}
		return "";
	}
	public void showint(String num) {

	}
}
