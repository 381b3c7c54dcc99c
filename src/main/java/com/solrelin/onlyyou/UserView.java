/*
 * Shows one user's profile and a paged list of that user's posts. The user comes as a JSON string
 * in the "userinfo" extra. showUserInfoInit fills the header from that JSON, then refreshes the
 * counters from /user/userinfo.api and loads the first page from /list filtered by uid. When the
 * list is scrolled to its last row, the scroll listener advances page and calls getNewData again.
 * getNewData is skipped while a load is running (isloading) or once the end is reached
 * (islastend). Rows are appended to datalist, which the adapter shares. Tapping a row opens
 * ViewInfo with that row's JSON.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.onlyyou.adapters.adapter_viewuser;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserView extends Activity {
	private ListView infolist;
	private adapter_viewuser adapter;
	private KnowOrNot kn;
	private JSONObject userinfo;
	private AQuery aq;
	public TextView navtitle;
	public Button nextbt,rebt;
	private ImageOptions imgpf;
	/**
	 * Handed to adapter_viewuser by reference, so rows appended here appear after
	 * notifyDataSetChanged; infoListClick reads it by list position.
	 */
	public LinkedList<JSONObject> datalist = new LinkedList<JSONObject>();
	private int pagesize = 20;
	private int page = 1;
	/**
	 * Stays true until the first non-empty page is shown. It decides whether an adapter is created
	 * and which empty-page message appears.
	 */
	private boolean loadone = true;
	private LinearLayout loadbox;
	public int visibleLastIndex;
	private int unkonw=0,know=0,dust=0,sendall=0,commentcount=0;
	private String uid;
	/**
	 * Becomes true when an empty page arrives after earlier data; from then on getNewData returns
	 * at once.
	 */
	private boolean islastend = false;
	private boolean isloading = false;//是否正在加载数据
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.user_view);
		
		kn = new KnowOrNot(UserView.this);
		nextbt = (Button) findViewById(R.id.next_bt);
		navtitle = (TextView) findViewById(R.id.nav_title);
		rebt = (Button) findViewById(R.id.re_bt);
		infolist = (ListView) findViewById(R.id.infolistview);
		imgpf = KnowOrNot.getImageRound();
	    
	    infolist.setSelected(false);//取消选择
	    infolist.setOnScrollListener(new infolistOnScroll());
	    
	    navtitle.setBackgroundColor(Color.TRANSPARENT);//消除背景标签颜色
	    navtitle.setText("用户详细页");
	    nextbt.setVisibility(View.GONE);//隐藏下一步按钮
	    rebt.setOnClickListener(new OnClickListener() {//返回按钮事件
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	    
	    
	    
	    
	    Bundle post = getIntent().getExtras();//获取传递的参数
		try {
			// If the extra is not valid JSON, the user sees an error, the screen closes after one
			// second, and nothing else is loaded.
			userinfo = new JSONObject(post.getString("userinfo").toString());
			aq = new AQuery(this);
			showUserInfoInit();//初始化显示用户信息
			kn.addCount("ViewUserHome", userinfo.optString("uid"));
		} catch (JSONException e) {
			e.printStackTrace();
			kn.alert(getString(R.string.request_error));
			new Handler().postDelayed(new Runnable(){//延时1秒执行
				public void run(){
					onBackPressed();
	            }
	        }, 1000);
			kn.addCount("ViewUserHome", "error");
		}//用户信息
		
		
		
		
		infolist.setOnItemClickListener(new infoListClick(UserView.this));
	}
	
	
	
	private void showUserInfoInit(){
		String nicknametxt = userinfo.optString("nickname");
		if(nicknametxt == null || nicknametxt.equals("") || nicknametxt.length()<=0){
			nicknametxt = getString(R.string.nickname_no);
		}
		uid = userinfo.optString("_id");//取得当前用户ID
		navtitle.setText(nicknametxt+getString(R.string.the_home_page));
		aq.id(R.id.nickname).text(nicknametxt);//昵称
		
		
		String sextxt = userinfo.optString("sex");//性别
		if(sextxt.equals("男")){
			aq.id(R.id.sexicon).image(R.drawable.sex_m_icon);
		}else if(sextxt.equals("女")){
			aq.id(R.id.sexicon).image(R.drawable.sex_w_icon);
		}else{
			aq.id(R.id.sexicon).gone();
		}
		String drtype = userinfo.optString("drtype");//终端类型
		if(drtype.equals("android")){
			aq.id(R.id.dricon).image(R.drawable.andriod_con);
		}
		
		aq.id(R.id.userface).image(userinfo.optString("face"), imgpf);//头像
		String ucitytext = "("+userinfo.optString("drname")+") "+userinfo.optString("city");
		// A device-and-city label of 22 or more characters gets a smaller font of dip2px(6) pixels
		// so it fits.
		if(ucitytext.length()>=22){
			int textsize = KnowOrNot.dip2px(UserView.this, 6.0f);
			System.out.println("ucitytext size: "+ucitytext.length()+" textsize: "+ textsize);
			aq.id(R.id.user_city).textSize(textsize);//改变TextView的字体大小
		}
		aq.id(R.id.user_city).text(ucitytext);//设备类型合城市
		
		unkonw = userinfo.optInt("unknowcount");
		know = userinfo.optInt("knowcount");
		dust = userinfo.optInt("dust");
		// Until the refresh returns, the post total is the sum of the three counters and
		// commentcount stays 0; the server's "sendcount" then replaces the sum.
		sendall = unkonw + know + dust;
		loadbox = (LinearLayout) findViewById(R.id.loadview);
		
		
		
		String url = kn.get_auth_url("/user/userinfo.api",true);
		url = url + "&uid="+uid;
		//显示条目计数信息
		showCountInfo();
		//从服务器更新用户信息
		kn.aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {//json为返回信息
		    	if(json != null){
		    		System.out.println(json);
					int error = json.optInt("error");
					String message = json.optString("message");
					if(error == 0){//操作成功!
						// The whole userinfo is replaced with the server copy, so showCountInfo
						// also reloads the avatar from the new "face".
						userinfo = json.optJSONObject("data");
						unkonw = userinfo.optInt("unknowcount");
						know = userinfo.optInt("knowcount");
						dust = userinfo.optInt("dust");
						sendall = userinfo.optInt("sendcount");
						commentcount = userinfo.optInt("commentcount");
						//显示条目计数信息
						showCountInfo();
					}else{
						kn.alert(getString(R.string.on_error)+"\n"+message);
					}
				}else{
					kn.alert("网络不通或暂时无法访问服务器~"+status.getMessage().toString());
				}
		    	isloading = false;//加载停止
		    }
		});
		
		
		// Runs at once, in parallel with the counter refresh above, rather than waiting for it.
		getNewData();
	}
	
	//显示条目计数信息
	private void showCountInfo(){
		aq.id(R.id.sendcount).text("共发布"+sendall+"条知道");
		aq.id(R.id.userface).image(userinfo.optString("face"), imgpf);//头像
		aq.id(R.id.notice_count).text("共收到" + unkonw + "个不知道，" + know + "个知道，" + commentcount + "条评论");
	}
	
	
	/**
	 * 向服务器提交数据获取当前信息
	 * */
	private void getNewData(){
		if(isloading){
			return;
		}
		if(islastend){
			return;
		}
		// Each request asks for pagesize rows of one page of this uid's posts, sorted on _id with
		// asc=-1.
		String url = kn.get_auth_url("/list",true);
		
		url = url + "&pagesize="+pagesize;
		url = url + "&page="+page;
		url = url + "&order=_id";
		url = url + "&asc=-1";
		url = url + "&uid="+uid;//获取特定uid的信息
		loadbox.setVisibility(View.VISIBLE);
		isloading = true;//正在加载
		kn.aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {//json为返回信息
		    	loadbox.setVisibility(View.GONE);
		    	isloading = false;//加载停止
		    	if(json != null){
					int error = json.optInt("error");
					String message = json.optString("message");
					if(error == 0){//操作成功
						JSONArray array = json.optJSONArray("data");
						int icount = array.length();//本次请求获取的数量
						// A page with rows is appended after the earlier ones and never replaces
						// them.
						if(icount>0){//有数据进行显示
							for(int i=0;i<icount;i++){
								datalist.add(array.optJSONObject(i));
							}
							showDataList();//显示数据列表
						}else{
							// An empty first page only shows the "no posts" message; an empty
							// later page also sets islastend.
							if(!loadone){
								kn.alert(getString(R.string.no_more));
								islastend = true;
							}else{
								kn.alert(getString(R.string.the_user_no_more_info));
							}
						}
					}else{
						kn.alert("发生错误：\n"+message);
						// The page number is stepped back so the next scroll, which adds one
						// again, asks for the same page; for example, a failed page 3 becomes 2
						// and is retried as 3.
						page--;//失败的页下次重新加载
					}
				}else{
					kn.alert("网络不通或暂时无法访问服务器~"+status.getMessage().toString());
					page--;//失败的页下次重新加载
				}
		    }
		});
		
	}
	
	/**
	 * 显示数据列表
	 */
	private void showDataList(){
		// Only the first non-empty page creates and sets the adapter; later pages just notify it,
		// since datalist is the same list.
		if(loadone){//初次加载
			adapter = new adapter_viewuser(UserView.this, datalist);
			infolist.setAdapter(adapter);//配置到ListView
		}else{
			adapter.notifyDataSetChanged();//动态加载信息
		}
		loadone = false;
	}
	
	
	
	
	private class infoListClick implements OnItemClickListener{
		private UserView uv;
		public infoListClick(UserView _uv){
			uv=_uv;
		}
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int location,long arg3) {
			JSONObject iteminfo = datalist.get(location);
			Intent intent = new Intent(uv,ViewInfo.class);
			intent.putExtra("iteminfo",iteminfo.toString());//传递参数
		    uv.overridePendingTransition(R.anim.in_right_left, R.anim.out_left_right);//设置切换动画
	        uv.startActivity(intent);
		}
	}
	
	
	/**
	 * 滑动监听
	 */
	private class infolistOnScroll implements OnScrollListener{

		@Override
		public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
			// For example, firstVisibleItem 15 with 6 rows visible gives 15 + 6 - 1 = 20.
			visibleLastIndex = firstVisibleItem+visibleItemCount-1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// This fires on every scroll-state change while the last row is visible. page advances
			// only when no page is still loading, just before the request is made.
			if(!isloading && visibleLastIndex >= adapter.getCount()-1){
				page++;//页数加1
				getNewData();
			}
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
	
	
	
}
