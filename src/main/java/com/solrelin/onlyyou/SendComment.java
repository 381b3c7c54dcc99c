/*
 * Lets the user post a comment on an item passed in through the intent extras "showtype" and
 * "info". onCreate checks the extras and closes the screen if they are missing or unreadable. It
 * then calls showCommentInit, which fills the shared params map for the chosen showtype and wires
 * the send button. On a tap, MyClick first checks for a stored nickname and offers to open
 * MoreUinfo if it is empty. Otherwise it adds the typed text to params and posts them to
 * /user/addcomment.api through AQuery. A reply with error 0 closes the screen with RESULT_OK; any
 * other reply leaves it open so the user can retry.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendComment extends Activity {
	private AQuery aq;
	private KnowOrNot kn;
	private Bundle post;
	private String showtype = null;
	private JSONObject info = null;
	/**
	 * Set just before the request is posted and cleared first thing in its callback, whatever the
	 * reply.
	 */
	private boolean issending = false;//评论是否正在发送
	
	/**
	 * Form fields for the post: showCommentInit adds id, qtext and sometimes touid, and each send
	 * overwrites "content", so a retry keeps the other keys.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.send_comment);
    	// Together with the full-width, content-height layout below, this pins the window to the
    	// top of the screen like a panel.
    	getWindow().setGravity(Gravity.TOP | Gravity.LEFT);//左上角
    	getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	kn = new KnowOrNot(SendComment.this);
    	aq = new AQuery(this);
    	aq.id(R.id.progressBar1).gone();//加载进度条隐藏
    	
    	post = getIntent().getExtras();//获取传递的参数
		if(post == null){
			kn.alert("需要参数~");
			onBackPressed();
		}else{
			showtype = post.getString("showtype");//加载的类型
			try {
				info = new JSONObject(post.getString("info", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}//主体内容
			// A JSONException leaves info null, so bad JSON is caught here along with a missing
			// "info", which is read as "".
			if(info == null || showtype == null){
				kn.alert("参数错误~");
				onBackPressed();
			}else{
				showCommentInit();
			}
		}
	}
	
	
	//初始化显示评论
	private void showCommentInit(){
		// For "info" and "comment" the id comes from the item's "_id", but for "replay" it comes
		// from "aid"; touid is read from the nested "uinfo" object. For any other showtype none of
		// these keys are put, yet the button is still wired.
		if(showtype.equals("info")){
			params.put("id", info.optInt("_id"));//评论信息id
			params.put("qtext", info.optString("content"));
		}
		
		if(showtype.equals("comment")){
			params.put("id", info.optInt("_id"));//评论信息id
			params.put("qtext", info.optString("content"));
			params.put("touid", info.optJSONObject("uinfo").optString("_id"));//返回评论者的uid
		}
		
		if(showtype.equals("replay")){
			params.put("id", info.optInt("aid"));//评论信息id
			params.put("qtext", info.optString("content"));//评论内容
			params.put("touid", info.optJSONObject("uinfo").optString("_id"));//返回评论者的uid
		}
		
		aq.id(R.id.sendcomment_bt).clicked(new MyClick());
		kn.addCount("SendComment", "show");
	}
	
	
	/**
	 * A type of 1 shows the spinner; any other value hides it. The tip text is set in both cases.
	 */
	private void showTips(String str,int type){
		if(type == 1){
			aq.id(R.id.progressBar1).visible();
			aq.id(R.id.comment_tips).text(str);
		}else{
			aq.id(R.id.progressBar1).gone();
			aq.id(R.id.comment_tips).text(str);
		}
	}
	
	
	private class MyClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// A tap while the comment is being sent does nothing, so it is posted once.
			if(issending){
				return;
			}
			try {
				// "uinfo" is the string StartMain stores at startup; the "{}" default gives an
				// empty nickname, so the dialog is shown.
				JSONObject userinfo = new JSONObject(kn.pre.getString("uinfo", "{}"));
				String getnickname = userinfo.optString("nickname");
				if(getnickname.equals("") || getnickname.length()<=0||getnickname ==null){
					Builder bl = new Builder(SendComment.this);
		    		bl.setTitle(R.string.msgtitle);
		    		bl.setMessage("请先设置一个昵称后再发布~");
		    		bl.setNeutralButton("确定", new MyCheckClick());
		    		bl.setNegativeButton("取消", null);
		    		bl.create().show();
		    		return;
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			
			// The spinner is shown before the length check, so a rejected text must hide it again
			// through showTips with type 0.
			showTips("正在发表评论...", 1);
			
			String url = kn.get_auth_url("/user/addcomment.api",true);
			String sendcontent = aq.id(R.id.comment_content).getText().toString();
			// Text shorter than two characters, such as "a", is refused before issending is set,
			// so the user can edit it and tap again.
			if(sendcontent.length() < 2 || sendcontent.equals("")){
				showTips("你输入有效的评论内容~", 0);
				return;
			}
			
			
			params.put("content", sendcontent);
			kn.addCount("SendComment", "send");
			// Counts the send under the item's id as well, so that item's activity is tracked.
			kn.addCount("SendComment", String.valueOf(params.get("id")));
			Log.v("params", params.toString());
			issending = true;
			// A non-null reply with error 0 shows the server message and closes the screen. A
			// non-zero error shows that message inline. A null json means the request itself
			// failed, and the AjaxStatus message is shown.
			aq.ajax(url,params, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					issending = false;
					if(json != null){
						int error = json.optInt("error");
						String message = json.optString("message");
						if(error == 0){
							kn.addCount("SendComment", "success");
							kn.alert(message);
							// RESULT_OK tells the caller a comment was added.
							setResult(RESULT_OK);
							onBackPressed();
						}else{
							kn.addCount("SendComment", "error");
							showTips("发生错误："+message, 0);
						}
					}else{
						kn.addCount("SendComment", "senderror");
						showTips("发生错误："+status.getMessage().toString(), 0);
					}
				}
			});
		}
	}
	
	
	/**
	 * The dialog's confirm button dismisses it and opens the profile editor, leaving this screen
	 * on the back stack.
	 */
	class MyCheckClick implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			gotoUserSting();
		}
	}
	public void gotoUserSting(){
		Intent intent = new Intent(SendComment.this,MoreUinfo.class);
		// "goto" = "Create" is the value MoreUinfo receives for this entry point.
		intent.putExtra("goto", "Create");//传递参数到个人中心
		startActivity(intent);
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

	
	/**
	 * Calls finish before super, and is also called in code to close the screen after a send or
	 * bad extras.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	

}
