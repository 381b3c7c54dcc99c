/*
 * Shared helper that each screen builds from its own Context to reuse dialogs, toasts, navigation
 * wiring, screen switching, device identification and server calls made through AQuery. Many
 * methods cast the stored Context to Activity, so those need a helper built from an Activity.
 * get_auth_url builds every request URL and adds the stored accesskey from the "Knowornot_public"
 * preferences; checkContent, addfav and kill_act pass that URL to aq.ajax and report the outcome
 * through alert. Tab changes go from NavClick to set_nav_bg and then goto_Class. kill_act keeps a
 * daily counter in a separate preferences file.
 */
package com.solrelin.onlyyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.igexin.slavesdk.MessageManager;
import com.solrelin.onlyyou.service.CheckNotice;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowOrNot {
	/**
	 * Private preferences file opened by the constructor and by get_auth_url; holds "accesskey"
	 * and the "uinfo" JSON that checkContent reads.
	 */
	public static final String STORE_NAME = "Knowornot_public";
	protected static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:15.0) Gecko/20100101 Firefox/15.0.1";
	/**
	 * Context given to the constructor; navigation, dialogs and getdm cast it to Activity.
	 */
	public Context th;
	public AQuery aq;
	public ImageButton bt;
	
	private static boolean issendaction=false;
	public final int SEND_OK=100;
	public final int SEND_ERROR=101;
	/**
	 * IDs of the four bottom tab buttons; init_bottom_nav walks this array to attach a listener to
	 * each one.
	 */
	public int[] btall={R.id.bt_hot,R.id.bt_pub,R.id.bt_check,R.id.bt_more};
	/**
	 * Guards exit_confirm so that repeated back presses do not stack a second dialog; each way of
	 * closing that dialog sets it back to false.
	 */
	public boolean showconfirm=false;
	/**
	 * Kept in a field so the click listener installed in alert can cancel the toast it belongs to;
	 * each alert call replaces it.
	 */
	private Toast toast=null;
	public SharedPreferences pre;
	
	/*qumi 的信息*/
	public static final String QUMI_ID = "YOUR_QUMI_ID";
	public static final String QUMI_KEY = "YOUR_QUMI_KEY"; 
	
	/**
	 * Only binds AQuery to the context and opens the preferences; no request is sent here.
	 */
	public KnowOrNot(Context context){
		this.th=context;
		aq=new AQuery(context);
		pre=th.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);	
	}

	/**
	 * Multiplies by screen density and adds 0.5 so the int cast rounds to nearest: 3dp at density
	 * 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int dip2px(Context context, float dpValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    return (int) (dpValue * scale + 0.5f);  
	}  
	
	/**
	 * Integer division drops the milliseconds, so the result is whole seconds since the epoch.
	 */
	public long time(){
		return System.currentTimeMillis()/1000;
	}
	
	/*
	 * 显示消息
	 */
	public void show_message(String title, String message){
		this.show_message(title, message, null);
	}
	
	/**
	 * Resolves the title resource ID to text, then delegates to the String version below.
	 */
	public void show_message(Integer title, String message, DialogInterface.OnClickListener callback){
		this.show_message(th.getResources().getString(title),message,callback);
	}
	
	/**
	 * All other overloads end here. The single negative button uses the "done" label and runs
	 * callback; with a null callback the button just closes the dialog.
	 */
	public void show_message(String title, String message,DialogInterface.OnClickListener callback){
		AlertDialog.Builder builder=new AlertDialog.Builder(th);
		builder.setTitle(title.toString());
		builder.setMessage(message.toString());
		builder.setNegativeButton(R.string.done, callback);
		builder.create().show();
	}

	
	public void show_message(Integer title, String messagestr){
		String titlestr=th.getResources().getString(title); 
		show_message(titlestr,messagestr);
	}

	public void show_message(Integer title, Integer message){
		String titlestr=th.getResources().getString(title); 
		String messagestr=th.getResources().getString(message); 
		show_message(titlestr,messagestr);
	}
	
	/*
	 * 获取验证的接口
	 */

	public String get_auth_url(String apiname, boolean islogin){
		String urlString=System.getProperty("knowornot.api", "http://api.example")+apiname;//接口地址可由设置改写
		urlString+="?key=android&pass=YOUR_API_PASS";
		// When no accesskey is stored, the default "" still adds an empty "accesskey=" parameter.
		if(islogin){
			SharedPreferences pre=th.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
			String accesskey=pre.getString("accesskey", "");
			urlString+="&accesskey="+accesskey;
		}
		return urlString;
	}
	
	/*
	 * 显示提示信息
	 */
	public void alert(String text){
		// Short toast centred on screen; the listener attached after show lets a tap dismiss it
		// early.
		toast=Toast.makeText(th, text,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		toast.getView().setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				toast.cancel();
			}
		});
	}
	
	public String getTheDay(String format){
		String formString="yyyyMMdd";
		// The custom pattern is used only when non-null, longer than one character and different
		// from the default; "HH" is used, while null or "y" fall back to "yyyyMMdd".
		if(format!=null && !format.equals(formString) && format.length()>=2){
			formString=format;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formString);
		return sdf.format(new Date());
	}
	
	/*
	 * 预置底部的导航栏按钮
	 */
	public void set_nav_bg(int setnav){
		// Looks the button up in the current Activity and gives it the highlighted "_bg2"
		// background. An ID matching no case is left unchanged.
		bt=(ImageButton)((Activity)th).findViewById(setnav);
		switch (setnav) {
		case R.id.bt_hot:
			bt.setBackgroundResource(R.drawable.nav_hot_bg2);			
			break;
		case R.id.bt_check:
			bt.setBackgroundResource(R.drawable.nav_check_bg2);					
			break;
		case R.id.bt_pub:
			bt.setBackgroundResource(R.drawable.nav_pub_bg2);					
			break;
		case R.id.bt_more:
			bt.setBackgroundResource(R.drawable.nav_more_bg2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Carries the ID of the screen's own tab, so tapping the tab already shown does nothing; any
	 * other tab is highlighted and switched to.
	 */
	class NavClick implements OnClickListener{
		private int setnav;
		public NavClick(int setnav){
			this.setnav=setnav;
		}
		@Override
		public void onClick(View v) {
			int id=v.getId();
			if(setnav!=id){
				set_nav_bg(id);
				goto_Class(id);
			}
			
		}
		
	}
	/*
	 * 底部的导航栏 控制类别了
	 */
	public void init_bottom_nav(int setnav){
		
		// Highlights the current tab first, then gives every tab in btall a listener carrying the
		// same current-tab ID.
		set_nav_bg(setnav);
		
		for (int i = 0; i < btall.length; i++) {
			ImageButton bx=(ImageButton)((Activity)th).findViewById(btall[i]);
			bx.setOnClickListener(new NavClick(setnav));
		}
		
	}
	
	/*
	 * 顶部的导航栏控制类别了
	 */
	public void init_top_nav(int setnav){
		
		// The publish screen wires the top return button to topNavClick. The weixin and more
		// screens hide both top buttons and set their title text. Other IDs change nothing.
		switch (setnav) {
		case R.id.bt_pub:
			Button reButton = (Button)((Activity)th).findViewById(R.id.re_bt);
			Button button = (Button)((Activity)th).findViewById(R.id.next_bt);
			reButton.setOnClickListener(new topNavClick(setnav));
			reButton.setOnClickListener(new topNavClick(setnav));
			break;
		case R.id.bt_weixin:
				reButton = (Button)((Activity)th).findViewById(R.id.re_bt);
				Button nextBt = (Button)((Activity)th).findViewById(R.id.next_bt);
				reButton.setVisibility(View.GONE);
				nextBt.setVisibility(View.GONE);
				TextView centerTtitle = (TextView)((Activity)th).findViewById(R.id.nav_title);
				centerTtitle.setText(th.getString(R.string.weixin_title));
			break;
		case R.id.bt_more:
			reButton = (Button)((Activity)th).findViewById(R.id.re_bt);
			nextBt = (Button)((Activity)th).findViewById(R.id.next_bt);
			reButton.setVisibility(View.GONE);
			nextBt.setVisibility(View.GONE);
			centerTtitle = (TextView)((Activity)th).findViewById(R.id.nav_title);
			centerTtitle.setBackgroundColor(Color.TRANSPARENT);
			centerTtitle.setText(th.getString(R.string.more_function));
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Acts only on the re_bt button and only when built for the publish tab, where it behaves like
	 * the back key.
	 */
	class topNavClick implements OnClickListener{
		int r;
		int setnav;
		public topNavClick(int setnav){
			this.setnav=setnav;
		}
		@Override
		public void onClick(View v) {
			int id=v.getId();
			if(id==R.id.re_bt){
				if(setnav==R.id.bt_pub){					
					click_return();
				}
			}
		}
		
	}
	
	/*
	 * 类别的跳转
	 */
	public void goto_Class(int id){
		
		// Each known tab starts its screen with the no-animation flag.
		Intent i=new Intent();		
		switch (id) {
		case R.id.bt_hot:
			i.setClass(th, Home.class);		
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			th.startActivity(i);
			break;
			
		case R.id.bt_check:
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.setClass(th, Check.class);
			th.startActivity(i);
			break;
					
		case R.id.bt_pub:
			i.setClass(th, Create.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			th.startActivity(i);
			break;
		case R.id.bt_more:
			i.setClass(th, MoreSeting.class);	
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			th.startActivity(i);
			break;
		default:
			break;
		}
		((Activity)th).finish();
		((Activity)th).overridePendingTransition(0, 0);
		
	}
	
	/*
	 * 返回按钮的动作
	 */
	public void click_return(){
		((Activity)th).onBackPressed();
	}
	
	/**
	 * Confirming stops and then restarts the CheckNotice service before finishing the Activity, so
	 * a freshly started service is left behind after the screen closes.
	 */
	public void exit_confirm() {
		if(!showconfirm){
			showconfirm=true;
			final Context context=this.th;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);		
			builder.setTitle(R.string.msgtitle);
			builder.setMessage(th.getString(R.string.exit_comfirm));
			builder.setNegativeButton(th.getString(R.string.clean), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showconfirm=false;
				}
			});
			builder.setPositiveButton(th.getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					showconfirm=false;
					dialog.dismiss();
					stopPubishService(context);
					startPubishService(context);
					((Activity)context).finish();
				}
			});	
			builder.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showconfirm=false;
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Fills a new DisplayMetrics from the Activity's default display; needs an Activity context.
	 */
	public DisplayMetrics getdm(){
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)th).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	/*
	 * 显示加载动画以及锁定屏幕
	 */
	public ProgressDialog ShowLoading(String text, boolean cancel){
		// The caller owns the returned dialog and must dismiss it; cancel decides whether the back
		// key can close it.
		ProgressDialog pdialog = new ProgressDialog(th);
		pdialog.setMessage(text);
		pdialog.setCancelable(cancel);
		pdialog.show();
		pdialog.onStart();	
		return pdialog;
	}
	
	/*
	 * 获取设备的ID
	 */
	public String getDrid(){
		// Tries sources in order: device ID, subscriber ID, Wi-Fi MAC address, ANDROID_ID. A value
		// is rejected if it is null, one character or shorter, or "unknown".
		TelephonyManager tm=(TelephonyManager)th.getSystemService(Context.TELEPHONY_SERVICE); 
		String deviceId = tm.getDeviceId(); 
		if(deviceId ==null ||deviceId.length()<=1|| deviceId.equals("unknown") )
	    { 
	        deviceId = tm.getSubscriberId();
	        if(deviceId ==null ||deviceId.length()<=1|| deviceId.equals("unknown") )
		    { 
		        WifiManager wifi = (WifiManager) th.getSystemService(Context.WIFI_SERVICE);
		        WifiInfo info = wifi.getConnectionInfo();
		        deviceId = info.getMacAddress();
		        if(deviceId ==null ||deviceId.length()<=1|| deviceId.equals("unknown") )
			    {  
			    	deviceId = Secure.getString(th.getContentResolver(),Secure.ANDROID_ID); 
			    }
		    }
	    }
		// Catches the case where the ANDROID_ID fallback also failed, then tries the SIM serial as
		// a last source; the result can still be null.
		if(deviceId ==null ||deviceId.length()<=1|| deviceId.equals("unknown") )
	    {  
	    	deviceId = tm.getSimSerialNumber(); 
	    }
		return deviceId;
	}
	
	/*
	 * 获取设备的型号 
	 */
	public String getDrName(){
		// String.replace removes every occurrence of the brand. With brand "Acme" and model "Acme
		// X1", "Acme Acme X1" becomes "  X1".
		String drname=Build.BRAND+" "+Build.MODEL;
		drname=drname.replace(Build.BRAND, "");
		
		   // This diagnostic string is only printed to standard output and does not affect the
		   // returned name.
		   String phoneInfo = "Product: " +  Build.PRODUCT;
		     phoneInfo += ", CPU_ABI: " +  Build.CPU_ABI;
		     phoneInfo += ", TAGS: " +  Build.TAGS;
		     phoneInfo += ", VERSION_CODES.BASE: " +  Build.VERSION_CODES.BASE;
		     phoneInfo += ", MODEL: " +  Build.MODEL;
		     phoneInfo += ", SDK: " +  Build.VERSION.SDK;
		     phoneInfo += ", VERSION.RELEASE: " +  Build.VERSION.RELEASE;
		     phoneInfo += ", DEVICE: " +  Build.DEVICE;
		     phoneInfo += ", DISPLAY: " +  Build.DISPLAY;
		     phoneInfo += ", BRAND: " +  Build.BRAND;
		     phoneInfo += ", BOARD: " +  Build.BOARD;
		     phoneInfo += ", FINGERPRINT: " + Build.FINGERPRINT;
		     phoneInfo += ", ID: " +  Build.ID;
		     phoneInfo += ", MANUFACTURER: " + Build.MANUFACTURER;
		     phoneInfo += ", USER: " + Build.USER;
		     System.out.println(phoneInfo+"rom................");
		
		
		return drname;
	}
	
	/*
	 * 显示评论和集体转发框
	 */
	public void ShowComment(Context context,String showtype,JSONObject info){
		// showtype and info travel as string extras. Request code 100 means the result reaches the
		// calling Activity's onActivityResult.
		Intent intent=new Intent(context, SendComment.class);
		intent.putExtra("showtype", showtype.toString());
		intent.putExtra("info", info.toString());
		 ((Activity)context).startActivityForResult(intent, 100);
	}
	
	/*
	 * 跳转到网络设置中
	 */	
	public void gotoNetWorkSet(){
		Intent intent;
	    // Above API 10 the standard wireless settings action is used; older systems get the
	    // settings app's wireless screen as an explicit component with a VIEW action.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
	        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	    } else {
	        intent = new Intent();
	        ComponentName com = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
	        intent.setComponent(com);
	        intent.setAction("android.intent.action.VIEW");
	    }
	    th.startActivity(intent);
	}
	
	/*
	 * 判断是否有SD卡
	 */
	public boolean isHasSdcard() {
		// True only for MEDIA_MOUNTED, which means mounted read-write; a read-only mount returns
		// false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets up the push MessageManager with the application context before starting CheckNotice;
	 * exit_confirm calls this right after stopPubishService.
	 */
	public void startPubishService(Context context){
		Log.v("KnowOrNot", "启动服务");
		MessageManager.getInstance().initialize(context.getApplicationContext());
		context.startService(new Intent(context, CheckNotice.class));
	}
	
	public void stopPubishService(Context context){
		context.stopService(new Intent(context, CheckNotice.class));
	}
	
	
	/*
	 *获取版本信息 
	 */
     public String[] getVersionInfo() {
    	  // Returns {versionCode as text, versionName} for the hard-coded package name.
    	  PackageInfo pk = null;
		try {
			pk = th.getPackageManager().getPackageInfo("com.solrelin.onlyyou",0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String [] pkinfoString={pk.versionCode+"",pk.versionName};
    	 return pkinfoString;
	 }
     
     /*
      * 分享纯文本
      */
     public static void shareText(Context context,String TextString,String Content){
    	 // NEW_TASK allows calls from a non-Activity context. An analytics event is logged first,
    	 // then a plain-text chooser opens. The body gets an attribution suffix, and any launch
    	 // failure becomes a toast.
    	 Intent intent=new Intent(Intent.ACTION_SEND);
    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         MobclickAgent.onEvent(context, "shareText");
			intent.setType("text/plain");
	    	intent.putExtra("Knowornot_public", "yes");
	    	intent.putExtra(Intent.EXTRA_TITLE, TextString);
	        intent.putExtra(Intent.EXTRA_SUBJECT, TextString);
	    	intent.putExtra(Intent.EXTRA_TEXT, Content+" 来自应用：就你不知道");
	    	try{
	    		context.startActivity(Intent.createChooser(intent, TextString));
	    	} catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Can't find share component to share", Toast.LENGTH_SHORT).show();
	        } catch (Exception e) {
	            Toast.makeText(context, "Share Error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
	        }
	    
     }
         	
     
     /*
      * 检查发送的权限
      */
     public void checkContent(int id,String sendType,AjaxCallback<JSONObject> callback){
    	 try {
			// With no stored profile, "{}" gives an empty nickname, which leads to the dialog
			// below. Malformed JSON is printed and skipped, and the request is still sent.
			JSONObject uobj=new JSONObject(pre.getString("uinfo","{}"));
			String nickname=uobj.optString("nickname");
			if(nickname.equals("") || nickname.length() <= 0 || nickname==null){
					AlertDialog.Builder bl = new AlertDialog.Builder(th);		
					bl.setTitle(R.string.msgtitle);
					bl.setMessage(th.getString(R.string.create_must_nickname));
					bl.setNeutralButton(th.getString(R.string.done), new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the profile editor with goto=Create; no check request is sent on
						// this path because of the return below.
						Intent intent =new Intent(th, MoreUinfo.class);
						intent.putExtra("goto", "Create");
						th.startActivity(intent);
					  }
				});	
				bl.setNegativeButton(th.getString(R.string.clean),null);
				bl.create().show();	
				return ;
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The server result goes straight to the caller's callback; an analytics event tagged
			// with sendType is logged before sending.
			String url= get_auth_url("/user/check.api", true);
			HashMap<String, Object> params = new HashMap<String ,Object>(); 
			params.put("id", id);
			params.put("settype", sendType);
			addCount("Check",sendType);
			aq.ajax(url,params,JSONObject.class,callback);
     }
     
     /**
      * Builds AQuery image options: file cache on, memory cache off, corner radius 7, target width
      * 100, anchor 0.6 and loadimg as the fallback.
      */
     public static ImageOptions getImageRound(){
    	 ImageOptions options = new ImageOptions();
    	 options.fileCache = true;
    	 options.round=7;
    	 options.anchor=0.6f;
    	 options.targetWidth=100;
    	 options.memCache=false;
    	 options.fallback=R.drawable.loadimg;
    	 return options;
     }
    
    /*
     * 统计
     */
    public void addCount(String evtid,String thisid){
    	// Logs an analytics event with evtid as the event and thisid as its label.
    	MobclickAgent.onEvent(th, evtid, thisid);
    }
    
    public void addfav(final int thisid){
    	String url= get_auth_url("/user/addfav.api", true);
    	url+="&aid="+thisid;
    	addCount("addfav",thisid+"");
    	// next_bt is locked while the request runs; the callback unlocks it whatever the outcome.
    	aq.id(R.id.next_bt).clickable(false);
    	aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
    	@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
    		aq.id(R.id.next_bt).clickable(true);
    		// A null json means the request itself failed. Otherwise the server's message is shown
    		// whether error is 0 or not.
    		if(json==null){
    			alert(th.getString(R.string.request_error));
    		}else{
    			int error=json.optInt("error");
    			if(error==0){
    				alert(json.optString("message"));
    			}else{
    				alert(json.optString("message"));
    			}
    		}
    	 }
    	});
    }
    
    
    /*
     * 一键打死
     */
    public void kill_act(final int thisid){

    	// Allows at most maxkill (3) successful kills per day, tracked by the "day" and
    	// "killcount" keys in the "kill_act" preferences.
    	SharedPreferences pf = th.getSharedPreferences("kill_act", Context.MODE_PRIVATE);
    	String today=getTheDay(null);
    	int maxkill=3;
    	String day=pf.getString("day", "");
    	// When the stored day differs from today's yyyyMMdd string, the counter is reset to 0
    	// under today's date.
    	if(day.equals("") || !day.equals(today)){
    		pf.edit().putString("day", today).putInt("killcount", 0).commit();
    		pf = th.getSharedPreferences("kill_act", Context.MODE_PRIVATE);
    	}
    	int killcount=pf.getInt("killcount", 0); 
    	System.out.println("killcount:"+killcount);
    	// At the limit only a message is shown. Below it, an analytics event is logged before the
    	// user even confirms.
    	if(killcount>=maxkill){
    		show_message(R.string.msgtitle, R.string.kill_over);
    	}else{
    		addCount("kill",thisid+"");
			AlertDialog.Builder bl = new AlertDialog.Builder(th);		
			bl.setTitle(R.string.msgtitle);
			bl.setMessage(th.getString(R.string.kill_confirm));
			bl.setNeutralButton(th.getString(R.string.done), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// re_bt stays locked until the server answers.
				aq.id(R.id.re_bt).clickable(false);
				String url= get_auth_url("/user/kill.api", true);
				url+="&aid="+thisid;
				aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){		    	
			    	@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
			    		aq.id(R.id.re_bt).clickable(true);
			    		if(json==null){
			    			alert(th.getString(R.string.request_error));
			    		}else{
			    			int error=json.optInt("error");
			    			alert(json.optString("message"));
			    			// The count grows only when the server reports error 0, so cancelled
			    			// or failed attempts do not use up the daily allowance.
			    			if(error==0){
			    				SharedPreferences pf = th.getSharedPreferences("kill_act",Context.MODE_APPEND);
			    				String today=getTheDay(null);
			    				int killcount=pf.getInt("killcount", 0);
			    				killcount++;
			    				pf.edit().putString("day", today).putInt("killcount", killcount).commit();
			    			}
			    		}
			    	 }
		    	});
			  }
		});
		bl.setNegativeButton(th.getString(R.string.clean),null);
		bl.create().show();	
    	}
    
    }
    
    public static void copyText(Context context,String text){
    	// Uses the older android.text ClipboardManager and adds the same attribution suffix that
    	// shareText uses.
    	ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    	cmb.setText(text+" 来自应用：就你不知道");
    	MobclickAgent.onEvent(context, "copyText");
    }
    
    public static void AddWeixinID(Context context,String url){
    	try{
    		// Opens the URL in an explicitly named component of another app. Any exception, such
    		// as the app being absent, leads to the dialog below instead of a crash.
    		Intent intent=new Intent("android.intent.action.VIEW",Uri.parse(url));
    		intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.qrcode.GetQRCodeInfoUI");
    		context.startActivity(intent);
    	}catch(Exception e){
    		e.printStackTrace();
    		 new AlertDialog.Builder(context).setTitle(context.getString(R.string.msgtitle)).setMessage("您还没有安装微信客户端吧！")
    		 .setPositiveButton(context.getString(R.string.done), null).create().show();
    	}
    }
    
}
