/*
 * Lets the user write a post, which may be prefilled from text shared in by another app, and sends
 * it to the server's /create endpoint through AQuery. Before sending, the text has the app's share
 * footers removed, must still be at least 10 characters long, and the stored user info must
 * contain a nickname. If there is no nickname, a dialog offers to open MoreUinfo. On success, a
 * share-started screen returns RESULT_OK and closes; otherwise the box is cleared and the parent
 * MainActivity is told to update its list. When no JSON comes back, the post fields are kept in
 * the "CreateData" preferences.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Create extends Activity {
	private AQuery aq;
	private EditText create_box;
	private KnowOrNot kn;
	private LinearLayout mainbox;
	private SharedPreferences tmppre;
    /**
     * Both are read from the starting intent; a non-null sendtext marks a screen opened by a
     * share, which decides whether a successful post finishes the activity or stays open.
     */
    private String subject=null;//分享标题
    private String sendtext=null;//分享内容
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.tab_create);
		// Store that save_postdata writes to when a post gets no response.
		tmppre=getSharedPreferences("CreateData", Context.MODE_PRIVATE);
		kn=new KnowOrNot(this);
		kn.init_top_nav(R.id.bt_pub);
		create_box=(EditText) findViewById(R.id.create_box);
		mainbox=(LinearLayout) findViewById(R.id.main_box);
		aq=new AQuery(this);
		aq.id(R.id.re_bt).gone();
		//显示软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		//处理分享内容
		final Intent callerIntent=getIntent();
		subject=callerIntent.getStringExtra(Intent.EXTRA_SUBJECT);
		sendtext=callerIntent.getStringExtra(Intent.EXTRA_TEXT);
		aq.id(R.id.next_bt).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content=aq.id(R.id.create_box).getText().toString();
				// The share footers are stripped before the length check, so text made only of
				// footer does not pass. The longer phrases go before the bare app name;
				// removing that name first would leave their other words behind.
				content=content.replaceAll(",另外再告诉你这个分享是来自应用\"就你不知道\" for Android版", "");
				content=content.replaceAll(",另外再告诉你这个分享是来自应用\\\"就你不知道\\\" for Android版", "");
				content=content.replaceAll("分享内容", "");
				content=content.replaceAll("是来自应用：就你不知道", "");
				content=content.replaceAll("就你不知道", "");
				content=content.replaceAll("来自应用", "");
				// Example: typing "分享内容" plus eight other characters gives 12 characters, which
				// drop to 8 after stripping, so the tip is shown and nothing is sent.
				if(content.length()<10){
					kn.show_message(R.string.msgtitle, getString(R.string.create_tips));
				}else{
					//用户昵称判断
					try {
						// A missing "uinfo" entry parses as "{}", and optString returns "" for the
						// absent key, so it counts as having no nickname.
						JSONObject uiObject=new JSONObject(kn.pre.getString("uinfo", "{}"));
						String nickname=uiObject.optString("nickname");
						if(nickname.equals("")||nickname.length()<=0||nickname==null){
							AlertDialog.Builder bl=new AlertDialog.Builder(Create.this);
							bl.setTitle(R.string.msgtitle);
							bl.setMessage(getString(R.string.create_must_nickname));
							bl.setNeutralButton(getString(R.string.done), new MyCheckClick());
							bl.setNegativeButton(getString(R.string.clean), null);
							bl.create().show();
							// Leaves without sending; the neutral button goes to the profile
							// screen, and the negative one only closes the dialog.
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Dialog dialog=kn.ShowLoading(getString(R.string.the_save_data),true);
					final HashMap<String, Object> params=new HashMap<String, Object>();
					
					// Only the stripped text is sent; params is final so the callback can save it
					// when no response arrives.
					params.put("content", content);
					MobclickAgent.onError(Create.this,"create_pub");
					String url=kn.get_auth_url("/create",true);
					aq.progress(dialog).ajax(url,params,JSONObject.class,new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// A null json means no parsed reply came back, which is the only case
							// where the text is saved for later.
							if(json!=null){
								int error=json.optInt("error");
								String message=json.optString("message");
								if(error==0){
									//发布成功
									if(sendtext!=null){
										setResult(RESULT_OK);
										finish();
									}else{
										kn.show_message(R.string.msgtitle, message);
										aq.id(R.id.create_box).text("");
										
										Map<String,Object> map = new HashMap<String,Object>();
										map.put("update", "yes");
										((MainActivity) getParent()).IntentNotice(2, 1, map);//跳转到列表页面//反向传递
									}
									MobclickAgent.onError(Create.this,"create_success");
								}else{
									kn.show_message(R.string.msgtitle, message);
									MobclickAgent.onError(Create.this,"create_failure");
								}
							}else{
								save_postdata(params);
								kn.alert(getString(R.string.on_error)+"\n"+status.getMessage().toString());
								MobclickAgent.onError(Create.this,"create_error");
							}
						}
					});
				}
			}
		}).text(getString(R.string.create_know));
		create_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager input=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				// Toggles the keyboard only when the input method manager reports that it is not
				// active.
				if(!input.isActive()){
	                input.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	            }
			}
		});
		create_box.setFocusable(true);
		create_box.setFocusableInTouchMode(true); 
		mainbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//实现点击空白地方
				create_box.setFocusable(true);
				create_box.setFocusableInTouchMode(true); 
			}
		});
		// Prefill is skipped when the Knowornot_public extra is "yes" or the subject is "分享内容",
		// the subject Home uses when sharing a post. This keeps the app's own shares from being
		// pasted back in.
		if(sendtext!=null&&!"yes".equals(callerIntent.getStringExtra("Knowornot_public"))&&!"分享内容".equals(subject)){
			create_box.setText((subject!=null?subject+"\n":"")+sendtext.toString());
		}
	}
	//返回首页
	public void goto_home(){
		aq.id(R.id.re_bt).click();
	}
	//网络出错保存保体数据
	public void save_postdata(HashMap<String, Object> uparams){
		SharedPreferences.Editor oo=tmppre.edit();
        Iterator<String> iterator=uparams.keySet().iterator();
        while (iterator.hasNext()) {
        	String keyt=iterator.next();
        	String value=(String) uparams.get(keyt);
        	oo.putString(keyt, value);
	    }
        oo.commit();
	}
	public void gotoUserSting(){
		Intent intent=new Intent(Create.this,MoreUinfo.class);
		intent.putExtra("goto", "Create");
		startActivity(intent);
	}
	/**
	 * Neutral-button handler of the nickname dialog.
	 */
	class MyCheckClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			gotoUserSting();//跳转到个人资料页面
		}
	}
	/**
	 * Pause and resume are reported to the analytics agent so it can track sessions.
	 */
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
