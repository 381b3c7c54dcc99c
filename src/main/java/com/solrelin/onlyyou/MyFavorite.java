/*
 * Shows the user's favorites as a list loaded from the server one page at a time. getListData
 * fetches page number page and appends each returned JSON object to datalist, which backs the
 * adapter. When scrolling stops at the end, the scroll listener raises page and calls getListData
 * again. isload blocks a second request while one is running, and islast stops paging once a page
 * comes back empty, at which point the footer row becomes an end-of-list note.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.onlyyou.adapters.adapter_myfav;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavorite  extends Activity implements AdapterView.OnItemClickListener{
	 	private AQuery aq;
	 	private adapter_myfav adapter;
	    private KnowOrNot kn;
	    private ListView favlist;
	    private View footerview;
		private TextView navtitle;
	    private Button nextbt;
	    
	    private ProgressDialog pb;
	    
	    /**
	     * Rows shown by the adapter, in load order; pages are only ever appended.
	     */
	    public LinkedList<JSONObject> datalist=new LinkedList<JSONObject>();
	    /**
	     * Number of the page to fetch next; it is lowered again when a fetch fails.
	     */
	    private int page=1;
		private String url=null;
		private boolean isload =false;
		/**
		 * Index of the last visible list row, updated on every scroll; the footer counts as a row.
		 */
		public int visibleLastIndex = 0; 
		private boolean islast=false;
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        MobclickAgent.onError(this);
	        setContentView(R.layout.myfavorite);
	        aq=new AQuery(this);
	        kn=new KnowOrNot(this);

	        nextbt	= aq.id(R.id.next_bt).getButton();
	        navtitle	= 	aq.id(R.id.nav_title).getTextView();
	        favlist	= 	aq.id(R.id.fav_list).getListView();
	        
	        nextbt.setVisibility(View.GONE);
	    
	        aq.id(R.id.re_bt).clicked(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
						onBackPressed();
				}
			});
	      
	        navtitle.setBackgroundColor(Color.TRANSPARENT);
	        navtitle.setText(R.string.myfavorite);

	        // Loading dialog for the first page only; the first callback dismisses it and clears
	        // pb.
	        pb=kn.ShowLoading(getString(R.string.loading),true);
	        adapter = new adapter_myfav(this,datalist);
	        favlist.setSelected(false);
	        
	        footerview=View.inflate(this, R.layout.load_more,null);
	        favlist.setFooterDividersEnabled(true);
	        // The footer is added before setAdapter, which older Android versions require for
	        // footer views.
	        favlist.addFooterView(footerview);
	        favlist.setAdapter(adapter);
	        favlist.setOnScrollListener(new ListViewOnScroll());  
	        favlist.setOnItemClickListener(this);
	        
	        getListData();
	    }
	    
	    
		public void getListData() {
			if (isload ||islast) {
				return;
			}
			isload = true;
			
			// The signed URL is built once and reused; each request only appends its page number.
			if(url==null){
				url=kn.get_auth_url("/user/getfav.api",true);
			}
			
			// Puts the footer back for later pages if it has been removed.
			if(page>1 && !islast){
				if(favlist.getFooterViewsCount()<=0){
					favlist.addFooterView(footerview);
				}
			}
			
			String sendurl=url+"&page="+page;
			
			aq.ajax(sendurl, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					 // isload is cleared first, so the next scroll can start a request even after
					 // a failure.
					 isload = false;
					 
					 if(pb!=null){
						pb.dismiss();
						pb=null;
					 }
					 
					// On failure, page is stepped back; for example, if page 3 fails, page drops
					// to 2 and the next scroll raises it to 3 again.
					if(json==null){
						kn.alert(getString(R.string.request_error)); 
						page--;//失败的页下次重新加载
					}else{
						int error=json.optInt("error");
						if(error==0){
							JSONArray data=json.optJSONArray("data");
							int len=data.length();
							if(len>0){
									for(int i=0;i<len;i++){
											  datalist.addLast((JSONObject) data.opt(i));
									}
							}else{
								// An empty page marks the end. The footer text changes, its
								// spinner is hidden, and it is removed and added back so the list
								// shows the change.
								islast=true;
								kn.alert(getString(R.string.not_find_more)); 
								 if(favlist.getFooterViewsCount()>0){
				                		favlist.removeFooterView(footerview);
				                		((TextView) footerview.findViewById(R.id.textView1)).setText("没有更多数据了~");
				                		footerview.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				                		favlist.addFooterView(footerview);
								 }
							}
							adapter.notifyDataSetChanged();
						}else{
							kn.alert(json.optString("message")); 
							page--;//失败的页下次重新加载
						}
					}
				}
			});
				
			}
	    
			private class ListViewOnScroll implements AbsListView.OnScrollListener {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				// 只有在没有正在加载的请求时才翻到下一页
				if (!isload && !islast && visibleLastIndex >= adapter.getCount()-1) {
					// For example, with 20 rows loaded, the next page loads once the scroll state
					// changes while visibleLastIndex is 19 or more.
					page++;
					getListData();
				}
			}
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id){
			// Taps on the footer row are ignored; other rows open ViewInfo with the item's JSON as
			// text.
			if (view != footerview) {
						Log.v("position: ", position+ "");
						Intent intent = new Intent();
						intent.setClass(this, ViewInfo.class);
						intent.putExtra("iteminfo",adapter.getItem(position).toString());
						startActivity(intent);
			}
		}
		
		@Override  
		public void onBackPressed() {  
			super.onBackPressed();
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
			// Frees AQuery's cached bitmaps when the system is short of memory.
			BitmapAjaxCallback.clearCache();  
		}    
}
