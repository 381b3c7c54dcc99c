/*
 * Review screen that shows one submitted item at a time and lets the user vote on it. Pages of 100
 * items from "/list", newest _id first, are appended to datalist, skipping ids already marked as
 * judged in the CHECK_NAME preferences. thiscousor points at the shown item. A vote goes to
 * "/user/check.api" through sendAction, which on success records the id and advances through
 * nextDataList, fetching the next page once the buffer runs out. An empty page ends the flow, and
 * onRestart and NotifyUpdate reset the buffer and fetch again.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Check extends Activity{
	
	/**
	 * TMP_NAME stores the last raw page under "data" with its "savetime". CHECK_NAME stores the
	 * judged ids as a JSON object of "id_<id>": true flags under "checkallid".
	 */
	public static final String TMP_NAME = "KnowOrNotNew";
	public static final String CHECK_NAME = "KnowOrNotCheck";
	
	/**
	 * Page numbers are 1-based and only increase when the cursor passes the end of the buffer.
	 */
	private int page = 1;
	private int thiscousor = 0;
	private SharedPreferences pre;
	private SharedPreferences pfc;
	public Button bt_know,bt_dust,bt_unknow;
	public String[] text = { "顶", "踩" };
	/**
	 * Each page is appended rather than replacing the buffer, so the cursor keeps counting forward
	 * across pages.
	 */
	public LinkedList<JSONObject> datalist = new LinkedList<JSONObject>();
	public JSONObject showdata;
	public boolean isclick;
	public TextView contentbox;
	public Dialog dialog;
	public ScrollView contentScrollView;
	
	private TextView navtitle;
	
	private Button nextbt,rebt;

	private KnowOrNot kn;
	private TextView all_count;
	private ProgressBar progressBar1;
	/**
	 * Blocks a second vote while one request is pending. It is cleared when the callback runs or
	 * when the nickname dialog appears.
	 */
	private boolean issendaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_check);
		MobclickAgent.onError(this);
		
		kn = new KnowOrNot(this);
		// text[0] labels bt_unknow and text[1] labels bt_know.
		text[0] = getString(R.string.digg);
		text[1] = getString(R.string.bad);
		kn.init_top_nav(R.id.bt_check);

		nextbt = (Button) findViewById(R.id.next_bt);
		navtitle = (TextView) findViewById(R.id.nav_title);
		rebt = (Button) findViewById(R.id.re_bt);

		navtitle.setBackgroundColor(Color.TRANSPARENT);
		navtitle.setText(getString(R.string.chenfuyounijueding));
		rebt.setText(getString(R.string.kill));
		nextbt.setText(getString(R.string.favorite));
		
		rebt.setOnClickListener(new OnclickClass(R.id.re_bt));
		nextbt.setOnClickListener(new OnclickClass(R.id.next_bt));
		

		DisplayMetrics dm = kn.getdm();
		int height = dm.heightPixels;
		System.out.println(dm);
		int tmheight = (int) (height * 0.35 - height * 0.165);
		// The scroll box height is a share of the screen height, for example 480 px gives 124, 600
		// px gives 216 and 800 px gives 312.
		int sheight;
		if (height <= 480) {
			sheight = (int) (height * 0.26);
		} else if (height >= 800) {
			sheight = (int) (height * 0.39);
		} else {
			sheight = (int) (height * 0.36);
		}
		contentScrollView = (ScrollView) findViewById(R.id.content_scroll);
		TableLayout.LayoutParams myScrollViewParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, sheight);
		contentScrollView.setLayoutParams(myScrollViewParams);

		pre = getSharedPreferences(TMP_NAME, Context.MODE_PRIVATE);

		contentbox = (TextView) findViewById(R.id.know_content);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		bt_unknow = (Button) findViewById(R.id.bt_unknow);
		bt_know = (Button) findViewById(R.id.bt_know);
		bt_dust = (Button) findViewById(R.id.bt_dust);
		all_count = (TextView) findViewById(R.id.all_count);
		contentbox.setText("正在获取内容...");
		// Until the first page arrives, the vote buttons only show the content text in a dialog.
		checkEnd(false);
		
		pfc=getSharedPreferences(CHECK_NAME, Context.MODE_PRIVATE);
		GetNewData();
	}
	
	//重新获取数据
	private void GetNewData() {
		// Fetches the data 200 ms later on the UI thread. onCreate, onRestart and NotifyUpdate all
		// fetch through this method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getNewData();
			}
		}, 200);
	}
	
	//显示列表
	private void showDataList() {
		// If nothing is buffered past the cursor, for example because every item on the page was
		// already judged, the next page is requested.
		if(thiscousor>=datalist.size())
		{
			page++;
			getNewData();
		}
		else
		{
		showdata = datalist.get(thiscousor);
		
		
		String contentString = showdata.optString("content");
		
		contentbox.setText(contentString);
		
		//按每行约18字估算行数，至少4行
		int lines = (int) (Math.ceil(contentString.length()/18)+2);
		if(lines<=4)
		{
			contentbox.setLines(4);		
		}else
		{
			contentbox.setLines(lines+1);		
		}
		
		//shownumber
		int unknowcount =showdata.optInt("unknowcount");
		int knowcount =showdata.optInt("knowcount");
		int dustcount =showdata.optInt("dust");
		
		// The total includes dust, but the bt_dust label itself is never changed.
		int allcount = unknowcount+knowcount+dustcount;
		
		all_count.setText(allcount+"");
		if(unknowcount>0)
		{
			bt_unknow.setText(text[0]+"("+unknowcount+")");
		}
		else
		{
			bt_unknow.setText(text[0]);
		}
		
		if(knowcount>0)
		{
			bt_know.setText(text[1]+"("+knowcount+")");
		}
		else
		{
			bt_know.setText(text[1]);
		}
		
		// New vote listeners replace the end-state ones each time an item is shown.
		bt_unknow.setOnClickListener(new KnowOrNoClick());
		bt_know.setOnClickListener(new KnowOrNoClick());
		bt_dust.setOnClickListener(new KnowOrNoClick());		

		}
	}

	//本地全验完了的显示
	private void checkEnd(boolean moshow) {
		
		bt_unknow.setText(text[0]);
		bt_know.setText(text[1]);
		if(moshow) contentbox.setText("暂时没有更多内容了，请等待更新~");
		bt_unknow.setOnClickListener(new KnowOrNoClickEnd());
		bt_know.setOnClickListener(new KnowOrNoClickEnd());
		bt_dust.setOnClickListener(new KnowOrNoClickEnd());
	}

	class KnowOrNoClickEnd implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			kn.show_message(R.string.msgtitle,contentbox.getText().toString());
		}
	}
	
	//下一个数据
	private void nextDataList() {
		
			// If the cursor now passes the buffer, the next page is requested instead of showing
			// anything.
			thiscousor++;
		if (thiscousor >= datalist.size()) {
			page++;
			getNewData();
		} else {
				showDataList();
		}

	}

	//获取新数据
	private void getNewData() {
		// For page 2 the query gets "&pagesize=100&page=2&order=_id&asc=-1" appended to the
		// authenticated URL.
		String url =kn.get_auth_url("/list",true);
		url+="&pagesize=100";
		url += "&page=" + page;
		url += "&order=_id";
		url += "&asc=-1";

		kn.aq.progress(progressBar1).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							int error = json.optInt("error");
							String message = json.optString("message");
							if (error == 0) {
								JSONArray data = json.optJSONArray("data");
								// 先保存一下
								pre.edit().putString("data", data.toString())
										.putLong("savetime", kn.time())
										.commit();
								// The raw page has already been saved above, before any filtering
								// of judged items.
								int icount = data.length();

								if (icount > 0) {

									for (int i = 0; i < icount; i++) {
										JSONObject tmpdata = data
												.optJSONObject(i);
										// If every item on the page is already judged, nothing is
										// added, so showDataList requests the following page. This
										// repeats until an unjudged item or an empty page turns
										// up.
										if (!isActionID(tmpdata.optInt("_id"))) {
											datalist.add(tmpdata);
										}

									}
									showDataList();
								} else {
									// An empty page is the only case that switches the screen to
									// its end state.
									kn.alert("你太牛了，已经把所有需要审核全部审核完毕了~");
									checkEnd(true);
								}
							} else {
								kn.alert("发生错误：\n" + message);
							}
						} else {
							Log.w("Check", status.getMessage().toString());
							kn.alert("网络不通或暂时无法访问服务器~"
									+ status.getMessage().toString());
						}

					}
				});
	}

	private void unknownBtClick() 
	{
		sendAction("unknowcount");
	}
	private void knownBtClick() 
	{
		sendAction("knowcount");
	}
	private void dustBtClick() 
	{
		sendAction("dust");
	}
	
	private void saveActionID(int id)
	{
		
		// The whole id map is read, extended and rewritten on every vote, so it grows by one key
		// per judged item.
		SharedPreferences pf =getSharedPreferences(CHECK_NAME, Context.MODE_APPEND);
		try {
			JSONObject oldlist = new JSONObject(pf.getString("checkallid", "{}"));
			oldlist.put("id_"+id, true);
			
			String  checkallid = oldlist.toString();
			
			pf.edit().putString("checkallid", checkallid).commit();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * The stored map is parsed again for each id checked. A missing key reads as false, so unknown
	 * ids count as not yet judged.
	 */
	private boolean isActionID(int id)
	{
		
		try {
			JSONObject oldlist = new JSONObject(pfc.getString("checkallid", "{}"));
			if(oldlist.optBoolean("id_"+id))
			{
				return true;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	class KnowOrNoClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			// The three view ids are distinct, so at most one branch runs.
			if (id == R.id.bt_unknow) {
				unknownBtClick();
			}
			if (id == R.id.bt_know) {
				knownBtClick();
			}
			if (id == R.id.bt_dust) {
				dustBtClick();
			}
		}
	}


	public class OnclickClass implements View.OnClickListener {

		private int rsid;
		public OnclickClass(int reid) {
			rsid = reid;
		}

		@Override
		public void onClick(View v) {
			// The action applies to showdata, the item last shown. An item without a positive _id
			// only raises the error alert.
			if (datalist.size() > 0) {
				isclick = true;
				int thisid =showdata.optInt("_id", 0);
				if (thisid > 0) {
					if(rsid==R.id.next_bt) //收藏
					{
						kn.addfav(thisid);
					}
					else //杀
					{
						kn.kill_act(thisid);
					}
				} else {
					kn.alert(getString(R.string.on_error));
				}
			}
		}
	}
	

	class MyCheckClick implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			gotoUserSting();
		}
		
	}
	

	// 跳到资料页面
	public void gotoUserSting() {
		
		Intent intent = new Intent(this, MoreUinfo.class);
		intent.putExtra("goto", "Create");
		startActivity(intent);
		
	}


	private void sendAction(String sendType)
	{
		if (!issendaction)
		{
		issendaction=true;
		try {
			// A missing or empty nickname in the stored "uinfo" stops the vote and offers the
			// profile page. A parse failure lets the vote go ahead.
			JSONObject userinfo= new JSONObject(kn.pre.getString("uinfo", "{}"));
			String nickname =	userinfo.optString("nickname");
			if(nickname.equals("")||nickname.length()<=0||nickname==null)
			{
				AlertDialog.Builder bl =new AlertDialog.Builder(this);
				bl.setTitle(R.string.msgtitle);
				bl.setMessage(R.string.create_must_nickname);
				bl.setNeutralButton(getString(R.string.done), new MyCheckClick());
				bl.setNegativeButton(getString(R.string.clean), null);
				AlertDialog dialog = bl.create();
				dialog.show();
				issendaction=false;
				return;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		kn.addCount("Check", sendType);	
		
		String url =kn.get_auth_url("/user/check.api",true);

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The id is read from showdata when the request is sent. The callback reads showdata again
		// when it records the id.
		params.put("id", showdata.optInt("_id"));
		params.put("settype", sendType);	

		kn.aq.progress(progressBar1).ajax(url,  params,JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						// The flag is cleared before the response is checked, so a failed vote can
						// be sent again.
						issendaction=false;
						if (json != null) {
							int error = json.optInt("error");
							String message = json.optString("message");
							if (error == 0) {
								//记录这条ID，防止之后重复验
								saveActionID(showdata.optInt("_id"));
								
								kn.alert(message);
								nextDataList();
								
							} else {
								kn.alert("发生错误：\n" + message);
							}
						} else {
							// On a network failure the item is not advanced and the vote buttons
							// stay bound, so the user can retry.
							contentbox.setText("请连接网络后重新运行~");
						}
					}
				});
		}
	}

	@Override
	protected void onPause() {
		Log.v("Check", "onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		Log.v("Check", "onResume");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onRestart() {
		Log.v("Check", "onRestart");
		// Fetches the current page again whenever the screen is shown again; its unjudged items
		// replace the buffer from cursor 0.
		thiscousor = 0;
		datalist = new LinkedList<JSONObject>();
		GetNewData();
		super.onRestart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is shown.
		return false;
	}

	public void NotifyUpdate(Map<?, ?> map) {		
		// Unlike onRestart, this also goes back to page 1.
		page = 1;
		thiscousor = 0;
		datalist = new LinkedList<JSONObject>();
		GetNewData();
	}

}
