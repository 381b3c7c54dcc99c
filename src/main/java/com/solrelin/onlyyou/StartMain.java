/*
 * Splash screen that shows the app version and makes sure an accesskey is stored before opening
 * MainActivity. A key saved less than 43200 units of kn.time() ago is reused after a one-second
 * pause. Otherwise it calls /user/appstart.api with the device id and name, then stores the
 * returned accesskey, uinfo and save time in preferences and goes home. If the server returns an
 * error, it shows the message and closes after two seconds. A failed request still goes home after
 * two seconds, with whatever key is already stored.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class StartMain extends Activity {
	private KnowOrNot kn;
	private TextView thisversion;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    MobclickAgent.onError(this);
	    MessageManager.getInstance().initialize(this.getApplicationContext());
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
	    setContentView(R.layout.start_main);
	    kn = new KnowOrNot(StartMain.this);
	    
	    thisversion = (TextView) findViewById(R.id.thisversion);
	    thisversion.getBackground().setAlpha(200);//令版本号背景半透明
	    
	    // Element 1 of the returned array is the text appended after the version label.
	    String[] pkinfo = kn.getVersionInfo();
	    thisversion.setText(getResources().getString(R.string.thisversion)+pkinfo[1]);
	    
	    String accesskey = kn.pre.getString("accesskey", "");
	    long time = kn.time();
	    long savetime = kn.pre.getLong("savetime", 0);
		// A savetime of 0 means nothing has been stored yet. For example, with savetime 1000 and
		// time 40000, 1000 + 43200 = 44200 > 40000, so the cached key is reused.
		if(savetime > 0 && (savetime + 43200) > time && accesskey.length()>0){//accesskey未过期
			//如果不需要重新获取数据
			new Handler().postDelayed(new Runnable(){//延时1秒执行
				public void run(){
					goto_home();//跳转到主页
	            }
	        }, 1000);
			return;
		}
		
		String url = kn.get_auth_url("/user/appstart.api",false);//向服务器获取accesskey
		url += "&uid="+kn.getDrid();//附加识别码参数
		// The device name goes through Uri.encode because it may contain spaces or other
		// characters not allowed in a query; the id is appended as is.
		url += "&drname="+Uri.encode(kn.getDrName());
		kn.aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {//json为返回信息
		    	if(json != null){
					int error = json.optInt("error");
					String message = json.optString("message");
					if(error == 0){
						JSONObject data = json.optJSONObject("data");
						// uinfo is stored as a JSON string; SendComment parses it later to read
						// the nickname.
						kn.pre.edit()
							.putString("accesskey", data.optString("accesskey"))
							.putString("uinfo", data.optString("uinfo"))//用户信息
							.putLong("savetime", kn.time())
							.commit();
						new Handler().postDelayed(new Runnable(){//延时1毫秒执行
							public void run(){
								goto_home();//跳转到主页
				            }
				        }, 1);
					}else{
						kn.alert("发生错误：\n"+message);
						new Handler().postDelayed(new Runnable(){//延时2秒执行
							public void run(){
								StartMain.this.finish();//关闭本应用
				            }
				        }, 2000);
					}
				}else{
					kn.alert("网络不通或暂时无法访问服务器~"+status.getMessage().toString());
					new Handler().postDelayed(new Runnable(){//延时2秒执行
						public void run(){
							goto_home();//跳转到主页
			            }
			        }, 2000);
				}
		    }
		});
	}
	
	
	/**
	 * 跳转到应用主页
	 */
	protected void goto_home(){
		Intent intent = new Intent(StartMain.this,MainActivity.class);
		// The splash is finished right after starting the home screen, so Back from home does not
		// return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);//关闭过度动画
        startActivity(intent);
        StartMain.this.finish();
	}
	

}
