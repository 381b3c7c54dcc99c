/*
 * Lists the user's notices from /user/notice.api in pages of 20, adding the next page when the
 * list is scrolled to its end and prepending new notices on a reload. The scroll listener and the
 * request callback share page, isloading and islastpage. A request sets isloading and its callback
 * clears it; the callback also moves page back on failure and sets islastpage when an appended
 * page comes back empty. The time of the last good load is kept as accesstime in the "Notice"
 * preferences. Tapping a notice opens a comment view or a ViewInfo screen, depending on its
 * datatype.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.onlyyou.adapters.adapter_notice;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知中心,属于more模块内的页面
 * */
public class MoreNoticeCenter extends Activity {
	static final String TMPNAME="Notice";
	private SharedPreferences pf;
	public Button nextbt;
	public Button rebt;
	public TextView navtitle;
	public LinearLayout probox;//进度圈
	private ListView notice_list;
	public adapter_notice adapter;
	public LinkedList<JSONObject> datalist=new LinkedList<JSONObject>();
	private KnowOrNot kn;
	/**
	 * Loaded from the preferences at start and saved back after each successful load. Only a
	 * reload sends it to the server.
	 */
	public int accesstime=0;
	/**
	 * The page last asked for when appending. The scroll listener raises it before each request.
	 */
	private int page=1;
	private String from="Home";
	private View footerview;
	private static final int pagesize=20;
	/**
	 * Position of the last visible list row. It is updated on every scroll and read when the
	 * scroll state changes.
	 */
	public int visibleLastIndex;
	private boolean isloading=false;//是否正在加载
	private boolean islastpage=false;//是否已到最后一页
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_notice_center);
        MobclickAgent.onError(this);
        kn=new KnowOrNot(MoreNoticeCenter.this);
        pf=getSharedPreferences(TMPNAME, Context.MODE_PRIVATE);
        accesstime=pf.getInt("accesstime", 0);
        nextbt=(Button)findViewById(R.id.next_bt);
        navtitle=(TextView)findViewById(R.id.nav_title);
        rebt=(Button)findViewById(R.id.re_bt);
        notice_list=(ListView)findViewById(R.id.notice_list);
        probox=(LinearLayout)findViewById(R.id.progressbarview);
        navtitle.setBackgroundColor(Color.TRANSPARENT);
        navtitle.setText(this.getString(R.string.noticecenter));
        Bundle bf=getIntent().getExtras();
        if(bf!=null && bf.size()>=1){
          // from becomes null if the extras lack "from"; onReturnKeyDown checks for that.
          from=bf.getString("from");
        }
        notice_list.setSelected(false);
        footerview = View.inflate(this, R.layout.load_more, null);
        // The footer shows its loading text until an empty appended page replaces it with an end
        // message and hides its spinner.
        notice_list.addFooterView(footerview);
        adapter=new adapter_notice(this,datalist);
        notice_list.setAdapter(adapter);
        notice_list.setFooterDividersEnabled(true);
        notice_list.setOnScrollListener(new ListViewOnScroll());
        notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aView, View v,
					int location, long itemid) {
				// The load-more footer sits after the last notice and opens nothing.
				if(location<datalist.size()){
				JSONObject tmpinfo=datalist.get(location);
		        onListClick(tmpinfo);
				}
			}
        });
        nextbt.setVisibility(View.GONE);
        rebt.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReturnKeyDown();
			}
		});
        // The first page is loaded at once, with page still at 1.
        getUserNotice(false);
        probox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the progress overlay only hides it; the request keeps running.
				v.setVisibility(View.GONE);
			}
		});
    }
	
    private class ListViewOnScroll implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, firstVisibleItem 12 with 9 visible rows gives 12 + 9 − 1 = 20.
			visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Whenever the scroll state changes while the last row is at or past the last adapter
			// item, the next page is requested, unless one is loading or the last page was reached.
			if (!isloading && !islastpage && visibleLastIndex >= adapter.getCount() - 1) {
					page++;
					getUserNotice(false);
			}
		}
    }
    
	/**
	 * Returns false when the back action is fully handled here. Opened from a notification, it
	 * starts MainActivity and finishes this screen instead of going back. Otherwise it calls
	 * onBackPressed and returns true.
	 */
	private boolean onReturnKeyDown(){
		boolean ret=true;
		if(from!=null && from.length()>0 && from.equals("notification")){
			Intent intent=new Intent(MoreNoticeCenter.this,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    		startActivity(intent);
            finish();
            ret=false;
		}else{
		   onBackPressed();
		}
		return ret;
	}
	
	private void onListClick(JSONObject tmpinfo){
		JSONObject iteminfo=tmpinfo.optJSONObject("srcdata");
		String datatype=tmpinfo.optString("datatype");
		// For "comment" and "replay", the notice's own uinfo is copied into srcdata before
		// kn.ShowComment is called. For "check", the uinfo kept as a JSON string in kn.pre (or an
		// empty object if none is stored) is used, and the item goes to ViewInfo as a string
		// extra. Any other datatype opens nothing.
		if(datatype.equals("comment") || datatype.equals("replay")){
			try {
				iteminfo.put("uinfo", tmpinfo.optJSONObject("uinfo"));
				kn.ShowComment(MoreNoticeCenter.this, datatype, iteminfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}else if(datatype.equals("check")){
    		try {
				JSONObject uinfo=new JSONObject(kn.pre.getString("uinfo", "{}"));
				iteminfo.put("uinfo", uinfo);
			    Intent intent=new Intent(MoreNoticeCenter.this,ViewInfo.class);
			    intent.putExtra("iteminfo", iteminfo.toString());
	     		startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With reload set, page 1 is asked for with the stored accesstime (or the current time if none
	 * is stored) and the results are prepended. Otherwise the page is appended; for example, page 3
	 * with pagesize 20 asks for items 41 to 60.
	 */
	private void getUserNotice(final boolean reload){
		String url=kn.get_auth_url("/user/notice.api", true);
		if(reload){
		   if(accesstime==0){
			  accesstime=(int) kn.time();
		   }
		   url+="&accesstime="+accesstime;  
		}
		url+="&page="+(reload?1:page);
		url+="&pagesize="+pagesize;
		probox.setVisibility(View.VISIBLE);
		isloading=true;
		kn.aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				probox.setVisibility(View.GONE);
				isloading=false;
				if(json!=null){
					int error=json.optInt("error");
					String message=json.optString("message");
					if(error==0){
					   // accesstime is refreshed in memory and in the preferences before the items
					   // are added.
					   accesstime=(int) kn.time();
					   pf.edit().putInt("accesstime",(int) kn.time()).commit();
					   JSONArray data=json.optJSONArray("data");
					   int icount=data.length();
					   if(icount>0){
					     for(int i=0;i<icount;i++){
						   JSONObject tmpdata=data.optJSONObject(i);
						   // Adding to the front one at a time reverses the batch: data [a, b, c]
						   // ends up as c, b, a, ahead of the existing rows.
						   if(reload){
						    datalist.addFirst(tmpdata);
						   }else{
							datalist.add(tmpdata);
						   }
					      }
					      adapter.notifyDataSetChanged();
					   }else{
						   // An empty reload does not end paging, but an empty appended page does.
						   // page is not moved back in that case, so islastpage is what stops
						   // further requests.
						   if(!reload){
							   islastpage=true;
						   }
						   if(datalist.size()>0){
							   kn.alert("暂时没有更多的通知了~");
						   }else{
							   kn.alert("暂时还没有通知~");
						   }
						   if(notice_list.getFooterViewsCount()>0){
							  ((TextView)footerview.findViewById(R.id.textView1)).setText("已经没有更多了！");
							  footerview.findViewById(R.id.progressBar1).setVisibility(View.GONE);
							  adapter.notifyDataSetChanged();
						   }
					   }
					}else{
						kn.show_message(R.string.msgtitle, message);
						// A failed page is asked for again by the next scroll.
						if(!reload){
							page--;
						}
					}
				}else{
					kn.alert("发生错误了~\n"+status.getMessage().toString());
					if(!reload){
						page--;
					}
				}
			}
			
		});
	}
	
	
	@Override
	public void startActivityForResult(Intent intent,int requestCode) {
		super.startActivityForResult(intent, requestCode);
		System.out.println("requestCode:"+requestCode+" SEND_OK:"+kn.SEND_OK);
		// Starting any activity with request code kn.SEND_OK triggers a reload of new notices
		// right after the start call.
		if(requestCode==kn.SEND_OK){
			getUserNotice(true);
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When onReturnKeyDown returns true, it has already called onBackPressed and the event
        // still goes on to super. When it returns false, the event is consumed here.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
        	if(onReturnKeyDown()){
        	   return super.onKeyDown(keyCode, event);
        	}
            return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }   	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the adapter's cached row views and AQuery's shared bitmap cache when the system
        // reports low memory.
        adapter.cacheViews.clear();
        BitmapAjaxCallback.clearCache();
    }
}
