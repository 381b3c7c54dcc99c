/*
 * A background service that polls the notice API every minute from 7:00 to 23:59 and posts a
 * status-bar notification when new items arrive. Once upgradetime is a day old, it also asks for
 * an app update or a promoted push. onStartCommand decides from the preferences and the login data
 * whether polling may run, and its super call reaches onStart, which starts the Handler chain only
 * once. run_service re-posts itself only from the notice callback. onCreate and onDestroy keep
 * starttime and upgradetime in the "Push" preferences across restarts.
 */
package com.solrelin.onlyyou.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.MainActivity;
import com.solrelin.onlyyou.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CheckNotice extends Service {
	private AQuery aq;/*AQuery类对象*/
	private KnowOrNot kn;/*KnowOrNot类对象*/
	
	private String title;/*消息通知标题*/
	private String message;/*消息详细*/
	private String tips;/*提示标题*/
	private String url;/*请求url*/
	/**
	 * Sent as accesstime so that the server answers from this point on; after each successful poll
	 * it takes the response's time field.
	 */
	private long starttime = 0;/*上次访问通知接口的时间*/
	private long upgradetime = 0;/*上次检查版本*/
	private String tag = "Service";/*Logcat Tag*/
	private boolean isrun = false;/*服务是否应该执行*/
	/**
	 * Stops onStart from starting a second poll chain. run_service clears it when polling is not
	 * allowed, so a later start can begin a new chain.
	 */
	private boolean isloop = false;/*轮询是否已在进行*/
	private long delayMillis = 60*1000;/*服务循环间隔（毫秒）*/
	private SharedPreferences psh;/*系统配置类对象*/
	
	/*config start*/
	private int sysnotice = 1;/*是否开启消息通知提醒*/
	private int sysnotice_audio = 1;/*消息通知提醒声音*/
	private int syspush = 1;/*是否开启系统推送*/
	/*config end*/
	
    static final int TAG_ID = 5981542;/*消息类型ID*/
    static final String SERVER_TIME_NAME = "starttime";
    
	public void onCreate() {
    	aq = new AQuery(this);
    	kn = new KnowOrNot(this);
    	psh = getSharedPreferences("Push", Context.MODE_PRIVATE);
    	
    	/*config start*/
    	sysnotice = psh.getInt("sysnotice", sysnotice);
    	sysnotice_audio = psh.getInt("sysnotice_audio", sysnotice_audio);
    	syspush = psh.getInt("syspush", syspush);
    	/*config end*/
    	
    	starttime = psh.getLong(SERVER_TIME_NAME, 0);
    	upgradetime = psh.getLong("upgradetime", 0);
    	
    	if(starttime<=0){
    		// With no saved value, the first poll reaches 300 units of kn.time() back: if it
    		// returns 1000, accesstime starts at 700.
    		starttime = kn.time() - 300;
    	}
    	
    	if(upgradetime<=0){
    		// The first update check then waits a day from starttime: for starttime 700,
    		// run_service checks once kn.time() reaches 700 + 86400 = 87100.
    		upgradetime = starttime;
    	}
    	
    	url = kn.get_auth_url("/user/notice.api",true);
    	url +="&page=1";
    	
		super.onCreate();
	}
	
	/**
	 * 写入消息
	 * @param title
	 * @param message
	 * @param tips
	 * @param gotourl
	 */
	private void SendNotice(String title,String message,String tips,String gotourl){		
		NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);/*建立消息通知*/
		// The same ID is cancelled and then reused, so only the latest notification stays in the
		// bar.
		notiManager.cancel(TAG_ID);
		Notification notification = new Notification(R.drawable.ic_launcher, tips,System.currentTimeMillis());
		Intent ingoto = new Intent();
		
		if(tips.equals("发现新版本")){
			ingoto.putExtra("from", "notification");
			ingoto.setClass(CheckNotice.this, MainActivity.class);
			ingoto.putExtra("fromtype", "upgrade");
		}else{
			ingoto.setClass(CheckNotice.this, MainActivity.class);
			ingoto.putExtra("fromtype", "morenotice");
			ingoto.putExtra("from", "");
		}

		// Any value other than "no" is treated as a link. When syspush is not 1 nothing is posted;
		// otherwise tapping the notification opens the link instead of MainActivity.
		if(!gotourl.equals("no")){
			if(syspush!=1){
				return;
			}else{
				Uri uri = Uri.parse(gotourl);
				ingoto = new Intent(Intent.ACTION_VIEW, uri);
			}
		}
		ingoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(CheckNotice.this,0, ingoto, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(CheckNotice.this, title,message, contentIntent);
		
		if(sysnotice_audio==1){
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = Notification.STREAM_DEFAULT;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notiManager.notify(TAG_ID, notification);
	}
	
	public void onDestroy() {
		isrun = false;	
		// Saving both times lets the next onCreate resume from where polling stopped, instead of
		// the 300-back default.
		psh.edit().putLong(SERVER_TIME_NAME, starttime)
			.putLong("upgradetime", upgradetime)
			.commit();
		super.onDestroy();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		/**
		 * 设置是否允许此服务循环
		 * 1、是否开启了消息提醒
		 * 2、当前账号是否登录，是否有savetime,accesskey数据
		 */
    	if(sysnotice==0 && syspush==0){
			isrun = false;
		}else{
			long savetime = kn.pre.getLong("savetime", 0);
			String accesskey = kn.pre.getString("accesskey", "");

			if(savetime>0 && accesskey.length()>1){
				isrun = true;
			}else{
				isrun = false;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The Handler belongs to the thread calling onStart, so run_service runs later on that
		// same thread, not in parallel. A start while the loop runs only refreshes isrun.
		if(isloop){
			return;
		}
		isloop = true;
		new Handler().post(new Runnable() {/*模拟多线程*/
			public void run() {
				run_service();
			}
		});
	}
	
	private void run_service(){
    	int nhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		// Outside hours 7 to 23, or when isrun is false, the chain ends here, since nothing posts
		// run_service again.
		if(isrun && nhour>=7 && nhour<=23){/*减少没必要的服务时间*/
	    	String sendurl = url+"&accesstime="+starttime;
	    	
	    	aq.ajax(sendurl,JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {	     
				  	if(json!=null){
				  		int error = json.optInt("error");
				  		if(error==0){
				  			JSONArray data = json.optJSONArray("data");
				  			if(data!=null && data.length()>0){
					  			JSONObject obj = (JSONObject) data.opt(0);
					  			String datatype = obj.optString("datatype");
					  			// Only the first entry picks the text; any datatype other than
					  			// "check" is shown as a comment notice.
					  			if(datatype.equals("check")){
					  				title = "通知信息";
					  				message = "有人对您发布的信息表态了~";			  				
					  			}else{
					  				title = "消息评论";
					  				message = "有人给评论了你发的消息，马上看看是谁~";
					  			}
					  			
					  			tips = "你收到新的系统通知了";
					  	    	SendNotice(title,message,tips,"no");
				  			}
				  			// Set only when error is 0, so a failed poll asks again from the same
				  			// point.
				  			starttime = json.optInt("time");
				  		}
				  	}else{
			  			Log.w(tag,status.getMessage().toString());
			  		}
				  	
				  	/*下次执行时间*/
				  	new Handler().postDelayed(new Runnable() {/*模拟多线程*/
						public void run() {
							run_service();
						}
					}, delayMillis);
				}
			});
	    	
	    	// When due, this request runs alongside the notice poll. upgradetime moves only when a
	    	// new version or a push is reported, so otherwise the check repeats on every pass.
	    	if((upgradetime+3600*24)<=kn.time()){
	    		sendurl = kn.get_auth_url("/checkversion",true);
	    		String pinfo[] = kn.getVersionInfo();
	    		sendurl += "&versionCode="+pinfo[0];
	    		sendurl += "&versionName="+pinfo[1];
	    		
		    	aq.ajax(sendurl,JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {	     
					  	if(json!=null){			  				  			
				  			int error = json.optInt("error");
				  			if(error==1){/*发现新版本*/
				  				title = "发现新版本";
				  				message = "新版本已经可用了，点击这里更新~";			  				
				  				tips = "发现新版本";
				  	    		SendNotice(title,message,tips,"no");
				  	    		
				  	    		upgradetime = kn.time();
				  			}
				  			
				  			String push = json.optString("push");
				  			if(push.equals("yes")){
				  				JSONObject pinfo = json.optJSONObject("pushinfo");
				  				title = pinfo.optString("title");
				  				message = pinfo.optString("des");
				  	    		tips = "发现好玩的应用了~";
				  	    		SendNotice(title,message,tips,pinfo.optString("url"));
				  	    		
				  	    		upgradetime = kn.time();
				  			}
					  	}else{
				  			Log.w(tag,"Upgrade error "+status);
				  		}
					}
				});
	    	}
		}else{
			isloop = false;
		}
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
}
