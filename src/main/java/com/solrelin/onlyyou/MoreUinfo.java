/*
 * Edits the signed-in user's profile. It loads the profile JSON kept in preferences into the
 * avatar, nickname, city and sex views, and lets the user replace the avatar or save the text
 * fields. A new avatar comes from the gallery or camera and is cropped into one fixed temp file.
 * UploadThread then sends that file as a multipart POST and reports each stage to handler by
 * message code, so the views change on the main thread. The server reply goes to actionReturn, and
 * SumitSave posts postdata; both write the updated uinfo back to preferences.
 */
package com.solrelin.onlyyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MoreUinfo extends Activity {
	private AQuery aq;
    private KnowOrNot kn;
    public TextView navtitle;
    public Button nextbt;
    public Button rebt;
    private Thread thread;
    
    /**
     * URL of the current avatar, read from the stored profile and copied into postdata under
     * "face".
     */
    private String user_face_url;
    
   
    /**
     * In-memory copy of the stored profile; a successful avatar upload or save changes it and
     * writes it back as the "uinfo" preference.
     */
    public JSONObject uinfo;
    /**
     * Form fields for the save request; init_userinfo fills them from the profile, and SumitSave
     * overwrites them from the views before each post.
     */
    public HashMap<String, Object> postdata = new HashMap<String, Object>();
    
    
    /**
     * Upload address, rebuilt by uploadFile on every upload.
     */
    private String actionUrl;  
    private LinearLayout progressbarbox;
    private ProgressBar progressBar1;
    public  ImageView user_face;
    
    /**
     * Labels for the avatar dialog; index 0 opens the gallery and any other index opens the
     * camera.
     */
    private String[] items = new String[] { "从相册选择", "马上拍一张" };
    /**
     * One fixed file that the gallery, camera and crop steps all write to and that uploadFile
     * reads, so each new pick replaces the last one.
     */
    private File sdcardTempFile;
    private String newName;
    /**
     * Width and height in pixels asked of the crop step, giving a 100 by 100 image.
     */
    private int crop=100;
    private static final String  SDCARD_DIR="/mnt/sdcard/KnowOrNot/";
    private static final String  NOSDCARD_DIR=Environment.getDownloadCacheDirectory().toString()+"/KnowOrNot/";
    /**
     * Directory of the temp file; onCreate switches it to NOSDCARD_DIR when KnowOrNot reports no
     * SD card.
     */
    private String  sDir=SDCARD_DIR;
    
    
    private TextView progressBarTextTips;
	private TextView progressBarBfb;
	
    /**
     * Created while the activity is built on the main thread, so messages sent from UploadThread
     * are handled on the main thread. Codes: 1 to 3 are upload stages, 4 to 100 a sent percentage,
     * 101 means the body is sent, 102 carries the reply text in obj, and -1 carries an error text.
     */
    public Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A percentage of 1 to 3 lands in the stage cases below and shows their text instead;
			// 0 matches no case and leaves the views unchanged.
			if(msg.what>3 && msg.what<=100){
				    setPorgressInfo(true, msg.what, "正在上传头像...");
				}

				switch (msg.what) {
				case 1:
					setPorgressInfo(true, 1, "准备上传头像...");
					break;
				case 2:
					setPorgressInfo(true, 2, "开始上传头像...");
					break;
				case 3:
				    setPorgressInfo(true, 3, "正在上传头像...");
					break;
				case 101:
					setPorgressInfo(true, 100, "上传完毕...");
					break;
				case 102:
					// Parses the reply and, on success, tells the user and stores the new face URL in
					// memory and in preferences.
					actionReturn(msg.obj.toString().trim());
					// The box stays up for one second after the reply has been handled, then
					// hides.
					Handler mh=new Handler();
					
					  Runnable roof=new Runnable() {		
						@Override
						public void run() {
							setPorgressInfo(false, 100,"上传成功...");
						}
					  };
					  
					mh.postDelayed(roof, 1000);

					break;
				case -1:
					// Shows the error text that uploadFile built from the caught exception.
					kn.show_message(R.string.msgtitle, msg.obj.toString().trim());
					break;
				default:
					break;
				}
			}
	  };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.more_uinfo);
        aq=new AQuery(this);
        kn=new KnowOrNot(this);	
        
        nextbt	= aq.id(R.id.next_bt).getButton();
        navtitle	= 	aq.id(R.id.nav_title).getTextView();
        rebt 	= aq.id(R.id.re_bt).getButton();
        user_face	= aq.id(R.id.user_face).getImageView();
        
        progressBarInit();
        
        navtitle.setBackgroundColor(Color.TRANSPARENT);
        navtitle.setText(getString(R.string.cominfo));
        
        
        nextbt.setText(R.string.save);   
        nextbt.setOnClickListener(new SumitSave());
        
        	// Picks where the temp avatar file lives and creates that directory if it is absent,
        	// before any picker can write to it.
        	if(kn.isHasSdcard()){
        		sDir=SDCARD_DIR;
        	}else{
        		sDir=NOSDCARD_DIR;
        	}
	        File destDir = new File(sDir);  
	        if (!destDir.exists()) {  
	            destDir.mkdirs();  
	        }  
	        newName="tmp_pic_pk.jpg";
	        sdcardTempFile =new File(sDir,newName);
	        rebt.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
						   onBackPressed();
				}
			    });

    		// Called last, after the views and progress box are ready, because it fills those
    		// views and sets the avatar click listener.
    		init_userinfo();	     	
    }
    
    private void progressBarInit(){
    	progressbarbox=(LinearLayout) findViewById(R.id.progressbarbox);
    	progressBar1=(ProgressBar) findViewById(R.id.progressBar1);
    	progressBarTextTips=aq.id(R.id.progressBarTextTips).getTextView();
    	progressBarBfb=aq.id(R.id.progressBarBfb).getTextView();
    	progressBar1.setMax(100);
    	progressBar1.setProgress(0);
    	progressbarbox.setVisibility(View.GONE);
    }
    
    private void setPorgressTips(String tips){
    	progressBarTextTips.setText(tips);
    }
    
    private void setPorgressInfo(boolean show,int value,String msg){
    	progressBar1.setProgress(value);
    	if(show){
    		progressbarbox.setVisibility(View.VISIBLE);
    	}else{
    		progressbarbox.setVisibility(View.GONE);
    	}
    	
    	// Percentage of the bar's maximum of 100, rounded and then held in a float, so a value of
    	// 25 shows as "25.0%". The value is read back from the bar, which keeps it within 0 to
    	// max.
    	float bfb=Math.round(progressBar1.getProgress()*100f/progressBar1.getMax());
    	progressBarBfb.setText(bfb+"%");
		// A null or empty msg keeps the previous tip text.
		if(msg!=null&&!msg.equals("")&&msg.length()>0){
	    	setPorgressTips(msg);
	    }
    }
    
    private void init_userinfo(){
    	try {
    		    // The profile is the JSON saved under "uinfo". A missing key yields "", which
    		    // throws JSONException. In that case the alert shows, the avatar click listener
    		    // below is never set and saving starts from an empty profile.
    		    uinfo=new JSONObject(kn.pre.getString("uinfo", ""));
    			user_face_url	= uinfo.optString("face");
                String sex		= uinfo.optString("sex");
                String city		= uinfo.optString("city");
                String nickname	= uinfo.optString("nickname");
				
				aq.id(R.id.user_face).image(user_face_url,KnowOrNot.getImageRound());
				aq.id(R.id.nickname).text(nickname);
				aq.id(R.id.city).text(city);
	
				// Only the two known sex strings check a radio button; any other value leaves both
				// unchecked, which SumitSave then saves as "".
				if(sex.equals("男")){
					aq.id(R.id.sexm).checked(true);
				}
				else if(sex.equals("女")){
					aq.id(R.id.sexw).checked(true);
				}
				
				postdata.put("face", user_face_url);
				postdata.put("sex", sex);
				postdata.put("city", city);
				postdata.put("nickname", nickname);
				
				user_face.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						   user_face_OnClick();
					}
				});

				
		} catch (JSONException e) {
			e.printStackTrace();
			uinfo=new JSONObject();
			kn.alert("解析资料发生错误~");
		}
    }

    
	/**
	 * Opens a dialog offering the gallery or the camera; the cancel button just closes it.
	 */
	protected void user_face_OnClick() {
		AlertDialog.Builder  builder=new AlertDialog.Builder(this);
		builder.setTitle("设置头像");
		builder.setItems(items,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						gotoUserGallery(false);
					}else{
						gotoCamera();
					}
			}
			
		});
		builder.setNegativeButton("取消",null);
		builder.create().show();
	  }
	
	
	/**
	 * With cropfile false, opens a picker for external images with crop extras and the temp file
	 * as output, using request code 100. With true, it crops the temp file itself to a square of
	 * crop pixels under code 101; this path follows a camera shot.
	 */
	protected void gotoUserGallery(boolean cropfile){
		Uri  outfile=Uri.fromFile(sdcardTempFile);
		if(cropfile){
			Intent intent=new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(outfile, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", crop);
	        intent.putExtra("outputY", crop);
	        intent.putExtra("output", outfile);
		    startActivityForResult(intent, 101);
		}else{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			intent.putExtra("output", outfile);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
		    intent.putExtra("aspectY", 1);
		    intent.putExtra("outputX", crop);
		    intent.putExtra("outputY", crop);
			startActivityForResult(intent, 100);
		}
	}
	
	
	/**
	 * Asks the camera app to write a photo to the temp file under code 102; onActivityResult then
	 * passes that file to the crop step.
	 */
	protected void gotoCamera(){
		Uri  outfile=Uri.fromFile(sdcardTempFile);
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
	    intent.putExtra("aspectX", 1);  
	    intent.putExtra("aspectY", 1); 	    
        intent.putExtra("outputX", crop);
        intent.putExtra("outputY", crop);
		startActivityForResult(intent, 102);
	}
	
	
	/**
	 * Any non-OK result, including a cancel, shows the alert. Code 102 (camera) leads to a crop.
	 * Codes 100 and 101 mean the temp file holds the final image, which is shown and then uploaded
	 * on a new UploadThread after 100 ms.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		if (resultCode != RESULT_OK)
		{   
			kn.alert("请选择一张照片~");
		}else{
			if(requestCode ==102 ){
				gotoUserGallery(true);
			}else{
				Bitmap bmp=BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				user_face.setImageBitmap(bmp); 
				Handler uploadhandler=new Handler();
				
				Runnable overRun=new Runnable(){
					@Override
					public void run() {
						thread =new UploadThread();
						thread.start();
						
					}
					
				};
				uploadhandler.postDelayed(overRun, 100);
			}
			
		}
	}
	

    /**
     * Runs on UploadThread, off the main thread, so it touches no views and sends every update to
     * handler. It posts the temp file as one multipart form part named "upface" and reads the
     * whole reply before reporting it. Any exception along the way ends in a -1 message.
     */
    public void uploadFile() {    	
        String end = "\r\n";  
        String twoHyphens = "--";  
        String boundary = "*****";   
        
        Message msgupneedalways=new Message();
        msgupneedalways.what = 1;
        handler.sendMessage(msgupneedalways);        
        try {  
        	    // Rebuilt from sDir and newName, so the path matches the one the pickers wrote to.
        	    sdcardTempFile =new File(this.sDir,newName);
        	                       
                actionUrl =kn.get_auth_url("/user/upface.api",true);
                URL url = new URL(actionUrl);  
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                Message msglinked=new Message();
                msglinked.what = 2;
                handler.sendMessage(msglinked);
                
                conn.setDoInput(true);  
                conn.setDoOutput(true);  
                conn.setUseCaches(false); 
                
                conn.setRequestMethod("POST");  
                conn.setRequestProperty("Connection", "Keep-Alive");  
                conn.setRequestProperty("Charset", "UTF-8");  
                // This boundary must match the one written around the part below.
                conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);  
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());  
                // Part header: the opening boundary, a disposition line with the field and file
                // name, then a blank line before the file bytes.
                ds.writeBytes(twoHyphens + boundary + end);  
                ds.writeBytes("Content-Disposition: form-data; " +"name=\"upface\";filename=\""+ newName +"\"" + end);  
                ds.writeBytes(end);            
                FileInputStream fStream = new FileInputStream(sdcardTempFile);  
                int bufferSize = 1024;  
                byte[] buffer = new byte[bufferSize];                 
                int length = -1;
                long sendlength=0;
                long alllength=sdcardTempFile.length();                     
                
                Message msgs=new Message();
                msgs.what = 3;
                handler.sendMessage(msgs);
                
                while((length = fStream.read(buffer)) != -1){  
                    ds.write(buffer, 0, length); 
                    sendlength+=length;
           
                    // Share of the file sent so far, sent as the message code; for example, 512 of
                    // 2048 bytes gives 25.
                    int bfb=Math.round(sendlength * 100f / alllength);
                    Message msgjd=new Message();
                    msgjd.what = bfb;
                    handler.sendMessage(msgjd);
                   
                }
                // Ends the file bytes with a line break, then writes the closing boundary, which
                // carries two extra hyphens.
                ds.writeBytes(end);  
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);                  
                fStream.close();  
                ds.flush();  
                
                Message msg101=new Message();
                msg101.what = 101;
                handler.sendMessage(msg101);          
                // Waits for the server reply. Its bytes are gathered in buffer2 and read as UTF-8.
                InputStream is = conn.getInputStream(); 
                
                ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();  
                while (true) {    
                    int b = is.read();    
                    if (b == -1) {    
                      break;    
                    }    
                  
                    buffer2.write(b);    
                } 
                ds.close(); 
                is.close();
                conn.disconnect();
                
                Message msg102=new Message();
                msg102.what = 102;
                // The trimmed reply text travels in obj to actionReturn.
                msg102.obj=buffer2.toString("UTF-8").trim();
                handler.sendMessage(msg102);
               
        } catch (Exception e) {
        		Message eff=new Message();
                eff.what=-1;
                eff.obj="上传失败"+e.toString().trim();
                handler.sendMessage(eff);
            
        }  
    }  
	/**
	 * 处理上传头像的返回结果，保存新的头像地址
	 */
	protected void actionReturn(String retext) {
		JSONObject res_json;
		try {
			res_json = new JSONObject(retext);
			// Only error 0 counts as success. The new avatar URL is read from data.uinfo.face and,
			// when non-empty, replaces face in uinfo, reloads the image and is saved. A reply that
			// is not JSON is only logged.
			int error		=res_json.optInt("error");			 
			String message	=res_json.optString("message");
			
			if(error==0){
				String msgtips="头像已经更新成功了...";
				setPorgressInfo(true, 100, msgtips);
				kn.alert(msgtips);
				JSONObject data=res_json.optJSONObject("data");
				JSONObject nuinfo=data.optJSONObject("uinfo");
				String face		=nuinfo.optString("face");
				
				if(!face.equals("") && face.length()>0){
					uinfo.put("face", face);
					aq.id(R.id.user_face).image(face,true,true);
					// Writes the accesskey back unchanged, together with the new profile JSON and
					// the current save time.
					kn.pre.edit()
					.putString("accesskey", kn.pre.getString("accesskey", ""))
					.putString("uinfo", uinfo.toString())
					.putLong("savetime", kn.time()).commit();
				}
			}else{
				kn.show_message(R.string.msgtitle, message.toString().trim());
			}
		} catch (JSONException e) {
			e.printStackTrace();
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
    
    /**
     * Save button handler: copies the radio buttons and text fields into postdata and posts them,
     * with a loading dialog tied to the request.
     */
    class SumitSave implements View.OnClickListener{  
    	@Override
    	public void onClick(View v) {
    		if(aq.id(R.id.sexm).isChecked()){
    			 postdata.put("sex", "男");
    		}else if(aq.id(R.id.sexw).isChecked()){
    			 postdata.put("sex", "女");
    		}else{
    			 // When neither radio button is checked, an empty sex is stored.
    			 postdata.put("sex", "");
    		}
    		
    		 postdata.put("nickname", aq.id(R.id.nickname).getText());
    		 postdata.put("city", aq.id(R.id.city).getText());
    	        
    		 String url=kn.get_auth_url("/user/upuinfo.api",true);

    		 ProgressDialog dl=kn.ShowLoading("数据保存中...", false);
    		 

    	        kn.aq.progress(dl).ajax(url,  postdata, JSONObject.class, new AjaxCallback<JSONObject>(){ 
    	        	
    	        	@Override
    				public void callback(String url, JSONObject json, AjaxStatus status) {
    					if(json != null){
    						
    							 int error			= json.optInt("error");
    							 String message		= json.optString("message");
    							 
    							 // The server message is shown whatever the error code, and the
    							 // edited fields go into uinfo before the error is checked.
    							 kn.show_message(R.string.app_name, message);
    							 
    							 try {
    								    uinfo.put("nickname", postdata.get("nickname"));
    								    uinfo.put("city", postdata.get("city"));
    								    uinfo.put("sex", postdata.get("sex"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
    							 
    							 // Only error 0 saves uinfo to preferences; with any other code
    							 // the edits stay in memory only.
    							 if(error==0){
    								 kn.pre.edit()
    								 	.putString("accesskey", kn.pre.getString("accesskey", ""))
    								 	.putString("uinfo", uinfo.toString())
    								 	.putLong("savetime", kn.time()).commit();
    							 }
    					}else{
    						// A null json means the request itself failed, so the AjaxStatus
    						// message is shown.
    						kn.show_message(R.string.app_name, "发生错误"+status.getMessage().toString());
    					}	
    				}
    	        });	
    	}
    }
    
    
    
    /**
     * Worker thread that only runs uploadFile off the main thread.
     */
    class UploadThread extends Thread implements Runnable{

		@Override
		public void run() {
			uploadFile();
		}
    	
    }
}
