/*
 * Shows a feedback form whose submit button posts the typed text to /user/feedback.api, using a
 * URL built by kn.get_auth_url. A progress bar and a loading dialog run while the request is open.
 * The callback then hides the bar and shows either the server's message or the failure reason.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class MoreFeedback extends Activity {
	public EditText sendcontent;
	public Button nextbt;
	public Button rebt;
	public TextView navtitle;
	public ProgressBar progressbar;
	private KnowOrNot kn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.more_feedback);
		kn=new KnowOrNot(this);
		sendcontent=(EditText)findViewById(R.id.sendcontent);
		progressbar=(ProgressBar)findViewById(R.id.progressbar);
		nextbt=(Button)findViewById(R.id.next_bt);
		navtitle=(TextView)findViewById(R.id.nav_title);
		rebt=(Button)findViewById(R.id.re_bt);
		navtitle.setBackgroundColor(Color.TRANSPARENT);
		navtitle.setText(this.getString(R.string.feedback));
		nextbt.setText(R.string.submit);
		nextbt.setOnClickListener(new SumitSave());
		// The return button in the title bar behaves like the back key.
		rebt.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();			
			}
		});
		sendcontent.setFocusable(true);
		progressbar.setVisibility(View.GONE);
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
	
	
	
	class SumitSave implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String content=sendcontent.getText().toString();
			// Text of five characters or fewer is refused with a tip before any request is made.
			// For example, "hello" (5) is refused and "hello!" (6) is sent.
			if(content.length()<=5){
				kn.alert("请给我们提一些具有建设性意义的意见~");
				return;
			}
			progressbar.setVisibility(View.VISIBLE);
			Dialog dialog=kn.ShowLoading("正在保存数据...", true);
			HashMap<String, Object> params=new HashMap<String, Object> ();
			params.put("content", content);
			String url=kn.get_auth_url("/user/feedback.api",true);
			// AQuery's progress() ties the loading dialog to this request, so the dialog is shown
			// during the call and hidden when it completes.
			kn.aq.progress(dialog).ajax(url,params,JSONObject.class,new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					// The bar is hidden first, so it clears on success, on a server error and on a
					// failed request alike.
					progressbar.setVisibility(View.GONE);
					if(json!=null){
						int error=json.optInt("error");
						String message=json.optString("message")+"";
						if(error==0){
							kn.show_message(R.string.msgtitle, message);
						}else{
							kn.show_message(R.string.msgtitle, message);
						}
					}else{
						// A null json means the request itself failed, so the status message is
						// shown instead of a server message.
						kn.alert("发生错误了~\n"+status.getMessage().toString());
					}
				}
			});	
		}
    }
}
