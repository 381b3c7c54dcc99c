/*
 * Shows the server's post list from /list, ordered by unknowcount, with pull-to-refresh, loading
 * of the next page when scrolling reaches the end, and a long-press menu. The menu can favourite,
 * open the author, copy, share, mark, or comment on a post. get_artlist does all loading. It
 * shares artlist with the adapter and keeps its paging state in ppage, pmaxid, islastpage, loadone
 * and isloading. A page-1 reply replaces the list and is cached as "ldata"; on a network error
 * with an empty list, that cache is shown instead. Marks already made are kept in the
 * "KnowOrNotCheck" preferences, so a post can be marked only once.
 */
package com.solrelin.onlyyou;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.markupartist.android.widget.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.solrelin.onlyyou.adapters.adapter_home;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新页面
 */
public class Home extends ListActivity implements  AdapterView.OnItemClickListener{
	/**
	 * The same list object is handed to the adapter, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	public LinkedList<JSONObject> artlist = new LinkedList<JSONObject>();//存储文章数据列表
	public adapter_home adapter;
	public KnowOrNot kn;
	//记录分页
	public int ppage=1;
	/**
	 * Largest _id seen by a maxid refresh; it is only updated in that branch of get_artlist, and
	 * it is sent as maxid only when greater than 0.
	 */
	public int pmaxid=0;
	private int pagesize=10;
	
	/**
	 * Blocks a second request while one is running. Every callback path clears it.
	 */
	private boolean isloading=false;//只允许请加载一次
	/**
	 * True until the first JSON reply arrives; while true, get_artlist shows a loading dialog and
	 * skips the maxid merge.
	 */
	private boolean loadone=true;
	public boolean islastpage=false;//最后一页？
	private PullToRefreshListView pulist;//下拉刷新控件
	public int visibleLastIndex;//当前滚动到底部
	private View footerview; //对于Header和Footer，必须在setAdapter之前使用addHeaderView和addFooterView加进ListView中
	private SharedPreferences phome;
	/**
	 * The post chosen by a tap, passed as a JSON string to ViewInfo.
	 */
	public JSONObject iteminfo=new JSONObject();//存储发送的文章对像信息
	private TextView subtitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.tab_home);
		kn=new KnowOrNot(this);
		phome=getSharedPreferences("HomeData", Context.MODE_PRIVATE);
		subtitle=(TextView) findViewById(R.id.home_subtitle);
		//下拉刷新列表
        pulist=(PullToRefreshListView) getListView();
        pulist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
        });
        subtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the subtitle reloads page 1 with the current pmaxid.
				get_artlist(1, pmaxid);
			}
		});
        pulist.setLastUpdated(getResources().getString(R.string.pull_to_refresh_last_label));
        pulist.setSelected(false);
        pulist.setFooterDividersEnabled(true);
        footerview= View.inflate(this, R.layout.load_more, null);  //加载loading项
        // The loading footer is added here, before setListAdapter further down.
        pulist.addFooterView(footerview);
        //滚动加载
        pulist.setOnScrollListener(new PulistOnScroll());
        //长按弹出菜单
        pulist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adaview, View v,
					int position, long itemid) {
					// The id the list reports for the row; the mark, favourite and check calls use
					// it.
					final int thisid=(int) itemid;
					final JSONObject info=(JSONObject) adaview.getAdapter().getItem(position);
					AlertDialog.Builder bl=new AlertDialog.Builder(Home.this);
					bl.setItems(R.array.context_menu, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0://加入黑匣子
									kn.addfav(thisid);
								break;
								case 1:
									Intent intent=new Intent(Home.this,UserView.class);
									intent.putExtra("userinfo", info.optJSONObject("uinfo").toString());
									startActivity(intent);
									kn.addCount("GoToUserHome", info.optJSONObject("uinfo").optString("uid"));
								break;
								case 2:
									KnowOrNot.copyText(Home.this, info.optString("content"));
									kn.alert(getString(R.string.copy_tips));
								break;
								case 3:
									KnowOrNot.shareText(Home.this,"分享内容",info.optString("content"));
								break;
								case 4:
									// Both mark options check the same per-id record, so after one
									// of them succeeds, neither can be used again on that post.
									if(isActionID(thisid)){
										kn.alert(getString(R.string.check_error));
									}else{
										kn.checkContent(thisid,"unknowcount", new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url,
													JSONObject json,
													AjaxStatus status) {
												if(json!=null){
													int error=json.optInt("error");
													kn.alert(json.optString("message"));
													if(error==0){
														// Recorded only when the server returns error 0, so
														// a failed attempt can be retried.
														saveActionID(thisid);
													}
												}else{
													kn.alert(getString(R.string.on_error)+status.getMessage());
												}
											}
										});
									}
								break;
								case 5:
									if(isActionID(thisid)){
										kn.alert(getString(R.string.check_error));
									}else{
										kn.checkContent(thisid,"knowcount", new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url,
													JSONObject json,
													AjaxStatus status) {
												if(json!=null){
													int error=json.optInt("error");
													kn.alert(json.optString("message"));
													if(error==0){
														saveActionID(thisid);
													}
												}else{
													kn.alert(getString(R.string.on_error)+status.getMessage());
												}
											}
										});
									}
								break;
								case 6:
									kn.ShowComment(Home.this, "info", info);
								break;
								default:
									if(dialog!=null){
										dialog.dismiss();//关闭对话框
									}
								break;
							}
						}
					});
					bl.create().show();
					// Clears the list's focus once the menu dialog is shown.
					pulist.clearFocus();
					// The long press is consumed, so lifting the finger does not open the post as well.
					return true;
			}
		});
		//ListView绑定数据源
		adapter=new adapter_home(this, artlist);
		this.setListAdapter(adapter);
		//ListView点击事件
		pulist.setClickable(true);
		pulist.setOnItemClickListener(this);
		//默认加载列表数据
		Handler handler = new Handler();
        // The first load runs 10 ms later, after onCreate has returned.
        handler.postDelayed(new Runnable() {
			@Override 
	    	public void run() {
	    		get_artlist(ppage,pmaxid);//需要延迟执行的操作或方法
	    	}
           }, 10); //延迟10毫秒后执行run()里面的代码
	}
	//记录已处理的action
	private void saveActionID(int id){
		// Reads, updates and writes back one JSON object stored under "checkallid". Example: id 42
		// adds {"id_42":true}.
		SharedPreferences pf=getSharedPreferences("KnowOrNotCheck", Context.MODE_APPEND);
		try {
			JSONObject oldlist=new JSONObject(pf.getString("checkallid", "{}"));
			oldlist.put("id_"+id, true);
			String checkallid=oldlist.toString();
			pf.edit().putString("checkallid", checkallid).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//是否处理过的信息
	private boolean isActionID(int id){
		boolean flag=false;
		try {
			// optBoolean gives false for an id that was never recorded.
			SharedPreferences pfc=getSharedPreferences("KnowOrNotCheck", Context.MODE_PRIVATE);
			JSONObject oldlist=new JSONObject(pfc.getString("checkallid", "{}"));
			if(oldlist.optBoolean("id_"+id)){
				flag=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}
	//读取最近的缓存
	private void readLocationData(){
		// Appends the cached page-1 array to the end of the list. The default "{}" is not a JSON
		// array, so with no cache the parse throws, is caught, and nothing is added.
		try {
			String ldata=phome.getString("ldata", "{}");
			JSONArray jar=new JSONArray(ldata);
			int icount=jar.length();
			if(icount>0){
				for(int i=0;i<icount;i++){
					artlist.addLast((JSONObject) jar.opt(i));
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 跳转页面：查看详细
	 */
	public void gotoViewInfo(){
		Intent intent=new Intent();
		// Uses the parent activity as the intent's context.
		intent.setClass(getParent(), ViewInfo.class);
		intent.putExtra("iteminfo", iteminfo.toString());
		startActivity(intent);
	}
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        // Simulates a background job.
        @Override
        protected String[] doInBackground(Void... params) {
        	return null;
        }
        @Override
        protected void onPostExecute(String[] result) {
        	// Runs after the empty background step. onRefreshComplete is called right after the
        	// request is started, not when its reply arrives.
        	get_artlist(1,pmaxid);
            ((PullToRefreshListView) getListView()).onRefreshComplete();
            super.onPostExecute(result);
        }
    }
	/**
	 * Builds the /list URL, sends it, and merges the reply into artlist. Page 1 replaces the list,
	 * unless the merge branch applies. Later pages are appended.
	 */
	private void get_artlist(int page,int maxid){
		if(isloading){
			return;
		}
		// Once the last page is known, only page 1 can still load, and its reply clears the flag.
		if(page>1&&islastpage){
			return;
		}
		final int sendpage=page;
		final int sendmaxid=maxid;
		isloading=true;
		ProgressDialog dialog=null;
		if(loadone){
			dialog=kn.ShowLoading(getString(R.string.loading),true);
		}
		String url=kn.get_auth_url("/list",true);
		// Example: page 3 with maxid 0 adds "&pagesize=10&page=3&order=unknowcount&asc=-1"; maxid
		// is added only when it is above 0.
		url+="&pagesize="+pagesize;
		url+="&page="+sendpage;
		if(sendmaxid>0){//只有最新内容才用
			url+="&maxid="+sendmaxid;
		}
		url+="&order=unknowcount";
		url+="&asc=-1";
        kn.aq.progress(dialog).ajax(url,JSONObject.class,60,new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					int error=json.optInt("error");
					if(error==0){
						JSONArray data=json.optJSONArray("data");
						int icount=data.length();
						if(icount>0){
							//如果是刷新操作，清理数据
							if(sendpage==1){
								ppage=1;
								islastpage=false;
								artlist.clear();
								adapter.cacheViews.clear();
								phome.edit().putString("ldata", data.toString()).commit();
							}
							for(int i=0;i<icount;i++){
								JSONObject jsona=data.optJSONObject(i);
								// In a page-1 request sent with a maxid after the first load, each
								// item is put at the front unless its _id is already in the list,
								// and pmaxid rises to the largest _id. Example: pmaxid 50 and
								// items 53 and 52 give pmaxid 53.
								if(sendmaxid>0&&sendpage<=1&&!loadone){
									//每请求最新10记录
									int aid=jsona.optInt("_id");
									if(pmaxid==0){
										pmaxid=aid;
									}else{
										if (aid>pmaxid){
											pmaxid=aid;
										}
									}
									//去掉已经添加过的
									boolean isadd=true;
									for(int j=0;j<artlist.size();j++){
										int oldid=artlist.get(j).optInt("_id");
										if(oldid==aid){
											isadd=false;
											break;
										}
									}
									if(isadd){
										artlist.addFirst(jsona);
									}
								}else{
									artlist.addLast(jsona);
								}
							}
							adapter.notifyDataSetChanged();
						}else{
							kn.alert("暂时已经没有更多了~");
							// An empty page after page 1 marks the end of the list. An empty page
							// 1 leaves the list as it is.
							if(sendpage>1){
								//标记是最后一页
								islastpage=true;
							}
						}
					}else{
						kn.show_message(R.string.msgtitle,json.optString("message"));
						// A failed page is asked for again by the next scroll.
						if(sendpage>1){
							ppage--;
						}
						// Error -10 clears every value in kn.pre, then opens StartMain and closes
						// this screen.
						if(error==-10){
							//用户退出操作
							kn.pre.edit().clear().commit();
							Intent intent=new Intent(Home.this,StartMain.class);
							startActivity(intent);
							finish();
						}
					}
					// Any JSON reply, even an error, ends the first-load state.
					loadone=false;
				}else{
					String errorStr=status.getMessage().toString();
					// As in the error branch, a failed next page is undone so the next scroll asks
					// for it again.
					if(sendpage>1){
						ppage--;
					}
					// Only a status message of exactly "network error" loads the cache, and only
					// when nothing is shown yet.
					if(errorStr.equals("network error")){
						kn.alert("网络不通，请连接网络再重试~");
						//找不到网络，自动加载缓存（列表为空时）
						if(artlist.isEmpty()){
							readLocationData();
						}
					}else{
						kn.alert("发生错误：\n"+errorStr);
					}
				}
				isloading=false;
			}
        });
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
	public void onItemClick(AdapterView<?> arg0, final View cuuerview,
			int position, long id) {
		Log.v("position: ",position+"");
		// The tapped position is reduced by one before the adapter lookup; a null item shows an
		// error instead of opening the detail view.
		iteminfo=adapter.getItem(position-1);
		System.out.println(iteminfo);
		if(iteminfo!=null){
			gotoViewInfo();
		}else{
			kn.alert("对不起，参数错误~");
		}
	}
    private class PulistOnScroll implements  AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the last visible row. Example: first visible 5 with 4 visible rows gives 8.
			visibleLastIndex=firstVisibleItem+visibleItemCount-1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Log.v("visibleLastIndex:",visibleLastIndex+" v:"+subtitle.getVisibility());
			// The subtitle slides up, and the top padding goes to 0, once the last visible index
			// reaches 3. It slides back, with padding 22, when the index is 2 or 3 while hidden.
			// At index 3 the first branch wins while the subtitle is visible.
			if(visibleLastIndex>=3&&subtitle.getVisibility()==View.VISIBLE){
				TranslateAnimation hideAction=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  
		                Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF,0.0f,
		                Animation.RELATIVE_TO_SELF,-1.0f);
				hideAction.setDuration(500);
				subtitle.setAnimation(hideAction);
				subtitle.setVisibility(View.GONE);
				pulist.setPadding(view.getPaddingLeft(),0, view.getPaddingRight(),view.getPaddingBottom());
			}else if((visibleLastIndex==2||visibleLastIndex==3)&&subtitle.getVisibility()==View.GONE){
				TranslateAnimation showAction=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  
		                Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF,-1.0f,
		                Animation.RELATIVE_TO_SELF,0.0f);
				showAction.setDuration(500);
				subtitle.setAnimation(showAction);
				subtitle.setVisibility(View.VISIBLE);
				pulist.setPadding(view.getPaddingLeft(),22, view.getPaddingRight(),view.getPaddingBottom());
			}
			// Reaching the last adapter item asks for the next page without maxid, unless a page is
			// still loading or the last page was reached. The footer row is not counted in
			// adapter.getCount().
			int itemsLastIndex=adapter.getCount()-1;
			// Example: 10 items give itemsLastIndex 9. Scrolling until visibleLastIndex is 9 or
			// more raises ppage from 1 to 2 and loads page 2 without a maxid.
			if (!isloading&&!islastpage&&visibleLastIndex>=itemsLastIndex){
				ppage=ppage+1;
				System.out.println("refiesh");
				get_artlist(ppage,0);
			}
		}
		
	}
	//内存过底，清理位图缓存
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops both the adapter's cached row views and AQuery's bitmap cache.
		adapter.cacheViews.clear();
		BitmapAjaxCallback.clearCache();
	}
}
