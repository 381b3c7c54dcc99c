/*
 * Receives broadcasts from the push SDK and acts on the action code in their extras. A payload
 * broadcast turns the payload text into a notice notification, using the same "Push" preference
 * switches as CheckNotice and the same notification ID. A client-ID broadcast registers that ID
 * with the server through BindUserCid until the server accepts it. The cell status broadcast is
 * only logged. The context is kept in a field so that BindUserCid, its asynchronous callback and
 * SendNotice can use it after onReceive has set it.
 */
package com.solrelin.onlyyou.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.MainActivity;
import com.solrelin.onlyyou.R;

import org.json.JSONObject;

/**
 * 个推消息广播接收器
 *
 */
@SuppressWarnings("deprecation")
public class GexinSdkMsgReceiver extends BroadcastReceiver {
	static final String TAG = "GexinSdkMsgReceiver";
	private AQuery aq;/*AQuery类对象*/
	private KnowOrNot kn;/*KnowOrNot类对象*/
	/**
	 * Set at the start of each onReceive; BindUserCid and SendNotice rely on it being set first.
	 */
	private Context context = null;/*系统对象*/
	private Intent intentpub = null;/*Intent对象*/
	private SharedPreferences psh;/*系统配置类对象*/
	
	/*config start*/
	private int sysnotice = 1;/*是否开启消息通知提醒*/
	private int sysnotice_audio = 1;/*消息通知提醒声音*/
	private int syspush = 1;/*是否开启系统推送*/
	/*config end*/
	
    static final int TAG_ID = 5981542;/*消息类型ID*/
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intentpub = intent;
		Bundle bundle = intent.getExtras();
		Log.d("GexinSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decoded with the platform default charset. The exact text "check" selects the
				// reaction notice; anything else selects the comment notice.
				String data = new String(payload);
				if (data!=null && data.length()>0) {
					Log.d("GexinSdkDemo", "Got Payload:" + data);
					aq = new AQuery(context);
			    	kn = new KnowOrNot(context);
			    	psh = context.getSharedPreferences("Push", Context.MODE_PRIVATE);
			    	
			    	/*config start*/
			    	sysnotice = psh.getInt("sysnotice", sysnotice);
			    	sysnotice_audio = psh.getInt("sysnotice_audio", sysnotice_audio);
			    	syspush = psh.getInt("syspush", syspush);
			    	/*config end*/	
			    	
			    	String title = "";
			    	String message = "";
			    	String tips = "你收到新的系统通知了";
			    	
			    	if(data.equals("check")){
			    		title = "通知信息";
				    	message = "有人对您发布的信息表态了~";				    					    		
			    	}else{
			    		title = "消息评论";
				    	message = "有人给评论了你发的消息，马上看看是谁~";
			    	}
			    	
					SendNotice(title, message, tips, "no");
				}
			}

			break;

		case 10002:
			// 获取ClientID(CID)，上传到服务器并与当前用户帐号关联
			String cid = bundle.getString("clientid");
			// Called for every client-ID broadcast; BindUserCid itself skips the request once
			// binding has succeeded.
			BindUserCid(cid);
			break;

		case 10004:
			String cell = bundle.getString("cell");
			Log.d("GexinSdkDemo", "BIND_CELL_STATUS:"+cell);
			break;

		default:
			break;
		}
	}
	
	/**
	 * CID绑定用户
	 * @param cid 绑定的cid
	 */
    private void BindUserCid(String cid){
    	SharedPreferences userinfo = context.getSharedPreferences("BindUserCid", Context.MODE_APPEND);
    	int bind = userinfo.getInt("bind", 0);
		// The bind flag is written only after the server answers with error 0, so a failed or
		// unanswered request is tried again on the next client-ID broadcast.
		if(bind!= 1){
			Log.d("GexinSdkDemo", "需要绑定CID:"+cid);
			aq = new AQuery(context);
	    	kn = new KnowOrNot(context);
	    	String url = kn.get_auth_url("/user/bindcid.api",true);
	    	url += "&cid="+cid;
	    	
	    	aq.ajax(url,JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(json!=null){			  				  			
			  			int error = json.optInt("error");
			  			
			  			if(error==0){
			  				SharedPreferences userinfo = context.getSharedPreferences("BindUserCid", Context.MODE_APPEND);
			  				// Marks the CID as bound, so later broadcasts skip the request.
			  				userinfo.edit().putInt("bind", 1).commit();
			  				Log.v(TAG,"绑定CID成功");
			  			}else{
			  				Log.e(TAG,"绑定CID出错"+error);
			  			}
				  	}else{
			  			Log.e(TAG,"绑定CID错误"+status.getMessage().toString()+" 请求地址："+url.toString());
			  		}
				}
			});
		}
    }
    
    private void SendNotice(String title,String message,String tips,String gotourl){
    	
    	// Notifies when either switch is on, unlike CheckNotice, where syspush only gates link
    	// notifications; sysnotice_audio alone decides the sound.
    	if(sysnotice!=0 || syspush!=0){
	    	NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);/*建立消息通知*/
	    	// Cancelling and then reusing the ID shared with CheckNotice leaves one notification
	    	// for both sources.
	    	notiManager.cancel(TAG_ID);
			Notification notification = new Notification(R.drawable.ic_launcher, tips,System.currentTimeMillis());
			Intent ingoto = new Intent();
			if(tips.equals("发现新版本")){
	    		ingoto.putExtra("from", "notification");
	    		ingoto.setClass(context, MainActivity.class);
	    		ingoto.putExtra("fromtype", "upgrade");
			}else{
				ingoto.setClass(context, MainActivity.class);
	    		ingoto.putExtra("fromtype", "morenotice");
	    		ingoto.putExtra("from", "");
			}

			ingoto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			// With FLAG_UPDATE_CURRENT and request code 0, a pending intent already made for this
			// target gets its extras replaced by these.
			PendingIntent contentIntent = PendingIntent.getActivity(context,0, ingoto, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, title,message, contentIntent);
			
			if(sysnotice_audio==1){
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.audioStreamType = Notification.STREAM_DEFAULT;
			}
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notiManager.notify(TAG_ID, notification);
    	}
    }
}
