/*
 * Runs the "more" tab: it binds each settings row to an analytics event and a target screen, and
 * checks for and installs app updates. The update path runs check_version, then the confirm
 * dialog, gotoDownLoad, downloadFile's worker thread, handler messages, callback and finally
 * install_apk. jsondata is set by the version check and read when the user confirms. file is set
 * in gotoDownLoad and used by the thread and by callback. The worker thread writes size, hasRead
 * and bfb, and the handler reads them on the UI thread.
 */
package com.solrelin.onlyyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.newqm.sdkoffer.QuMiNotifier;
import com.newqm.sdkoffer.QuMiOfConnect;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MoreSeting extends Activity implements QuMiNotifier{

	private KnowOrNot kn;
	private JSONObject jsondata;
	public View cuurview;
	public ProgressBar processbar;
	/**
	 * clickitem and seting_item_click are parallel arrays: the id at index i is logged under the
	 * name at index i, so a new row must go into both at the same position.
	 */
	public int[] clickitem = { R.id.more_uinfo, R.id.more_myhome,
			R.id.more_noticecenter, R.id.myfav,R.id.good_soft, R.id.more_feedback, R.id.more_seting, R.id.qiupingjia, R.id.more_check_version  };

	public String[] seting_item_click = { "more_uinfo", "more_myhome",
			"more_noticecenter", "myfav", "good_soft", "more_feedback", "more_seting", "qiupingjia","more_check_version" };

	/** DownLoad App **/

	private static final String SDCARD_DIR = "/mnt/sdcard/KnowOrNot/";
	private static final String DOWNFILE_NAME = "KnowOrNot.apk";
	private String DownDir;
	private File file;
	private AlertDialog.Builder builder;
	private ProgressBar progressBar1;
	private TextView progressBarTextTips;
	private TextView progressBarBfb;
	/**
	 * size starts at 1 so the first progress text reads "(1/1)" before the real length is known;
	 * the worker thread overwrites size, hasRead and bfb.
	 */
	private int size = 1;
	private int hasRead = 0;
	private int len = 0;
	private byte[] buffer = new byte[1024];
	private int bfb = 0;
	private String from = "";

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch views for
	 * the worker. Codes: 9 or 10 carry an exception in obj and end in failure; 1 marks the start;
	 * 2 reports progress; 3 reports completion.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 9 || msg.what == 10) {
				callback(null, (Exception) msg.obj);
			} else if (msg.what == 1) {
				setPorgressInfo(true, 1, "开始下载更新包...");
			} else if (msg.what == 2) {
				setPorgressInfo(true, hasRead, "正在下载更新包...");
			} else if (msg.what == 3) {
				setPorgressInfo(true, hasRead, "下载成功");
				callback(file, null);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuMiOfConnect.ConnectQuMi(this);
		setContentView(R.layout.tab_more);
		MobclickAgent.onError(this);
		kn = new KnowOrNot(this);
		kn.init_top_nav(R.id.bt_more);
		// Each id in clickitem must exist in tab_more as a LinearLayout, or the cast or
		// setOnClickListener fails here.
		for (int i = 0; i < clickitem.length; i++) {
			LinearLayout ly = (LinearLayout) findViewById(clickitem[i]);
			ly.setOnClickListener(new moreClick());
		}
		processbar = (ProgressBar) findViewById(R.id.progressbar);
		processbar.setVisibility(View.GONE);

		/********** 获取来源信息 **************/

		Bundle bf = getIntent().getExtras();
		// When opened with from="notification", the version check is posted rather than called, so
		// it runs after onCreate returns.
		if (bf != null && bf.size() >= 1) {
			from = bf.getString("from");
			if ("notification".equals(from)) {
				new Handler().post(new Runnable() {
					public void run() {
						check_version();
					}
				});
			}
		}
	}

	public void addCount(String evt_id, String evt_lev) {
		MobclickAgent.onEvent(this, evt_id, evt_lev);
	}

	/**
	 * Resets every row to its normal background (transparent for the version row), highlights the
	 * clicked row and restores it after 500 ms. It logs the matching analytics name, then
	 * dispatches on the id.
	 */
	class moreClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			for (int i = 0; i < clickitem.length; i++) {
				LinearLayout ly = (LinearLayout) findViewById(clickitem[i]);
				if (clickitem[i] == id) {
					addCount("seting_item_click", seting_item_click[i]);
				}
				if (clickitem[i] != R.id.more_check_version) {
					ly.setBackgroundResource(R.drawable.more_item_bg);
				} else {
					ly.setBackgroundResource(android.R.color.transparent);
				}
			}
			cuurview = v;
			cuurview.setBackgroundResource(R.drawable.more_item_bg2);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (cuurview.getId() == R.id.more_check_version) {
						cuurview.setBackgroundResource(android.R.color.transparent);
					} else {
						cuurview.setBackgroundResource(R.drawable.more_item_bg);
					}
				}
			}, 500);

			Intent intent = new Intent();
			switch (id) {
			case R.id.more_uinfo:
				intent.setClass(MoreSeting.this, MoreUinfo.class);
				startActivity(intent);
				break;
			case R.id.more_myhome:
				intent.setClass(MoreSeting.this, UserView.class);
				try {
					// Re-parses the stored "uinfo" preference, defaulting to "{}". If it is
					// malformed, the error is printed and UserView starts without the extra.
					intent.putExtra("userinfo", new JSONObject(kn.pre.getString("uinfo", "{}"))
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.more_noticecenter:
				intent.setClass(MoreSeting.this, MoreNoticeCenter.class);
				startActivity(intent);
				break;
			
			case R.id.myfav:
				intent = new Intent(MoreSeting.this, MyFavorite.class);
				startActivity(intent);
				
				break;
			case R.id.good_soft:
				QuMiOfConnect.getQumiConnectInstance().showOffers(MoreSeting.this);
				break;
			case R.id.more_feedback:
				intent.setClass(MoreSeting.this, MoreFeedback.class);
				startActivity(intent);
				break;
			case R.id.more_seting:
				intent.setClass(MoreSeting.this, AllSetting.class);
				startActivity(intent);
				break;
			case R.id.qiupingjia:
				// Without a market app, startActivity throws; the catch shows the error text
				// instead.
				try {
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse("market://details?id=com.solrelin.onlyyou"));
					startActivity(intent1);
					kn.alert(getString(R.string.get_user_good_comment));
				} catch (Exception e) {
					kn.alert(getString(R.string.on_error) + " " + e.getMessage());
				}

				break;

			case R.id.more_check_version:
				check_version();
				break;

			}

		}

	}

	/**
	 * 版本检测
	 */
	public void check_version() {
		// Sends the installed version code and name to /checkversion. An error of 0 means up to
		// date, 1 means a newer build in "data", and any other value shows the server's message. A
		// null json shows the AjaxStatus message.
		processbar.setVisibility(View.VISIBLE);
		String url = kn.get_auth_url("/checkversion", true);
		String pinfo[] = kn.getVersionInfo();
		url += "&versionCode=" + pinfo[0];
		url += "&versionName=" + pinfo[1];

		kn.aq.progress(processbar).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					int error = json.optInt("error");
					if (error == 0) {
						kn.alert(getString(R.string.this_is_newversion));
					} else if (error == 1) {
						// Kept in a field because gotoDownLoad reads "downloadurl" from it only
						// after the user taps the confirm button.
						jsondata = json.optJSONObject("data");
						String message = getString(R.string.find_new_version) +"\n"+ getString(R.string.new_verion_code)+"："+jsondata.optInt("versionCode");
						message += "\n"+ getString(R.string.new_verion_name)+"："+jsondata.optString("versionName");
						message += "\n"+ getString(R.string.new_verion_des)+"："+jsondata.optString("des");
						AlertDialog.Builder builder = new AlertDialog.Builder(MoreSeting.this);
						builder.setTitle(R.string.msgtitle);
						builder.setMessage(message.toString());
						builder.setIcon(R.drawable.ic_launcher);
						builder.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								gotoDownLoad();
							}
						});
						builder.setNegativeButton(R.string.clean, null);
						builder.create().show();
					} else {
						kn.alert("发生错误：\n" + json.optString("message"));
					}

				} else {
					kn.alert("发生错误：\n" + status.getMessage().toString());
				}
			}
		});
	}

	public void gotoDownLoad() {
		// With an SD card, the APK is saved under SDCARD_DIR. Otherwise the download URL is handed
		// to an ACTION_VIEW activity and the user installs it manually.
		if (kn.isHasSdcard()) {
			DownDir = SDCARD_DIR;
			File destDir = new File(DownDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			try {
				file = new File(DownDir, DOWNFILE_NAME);
				downloadFile(jsondata.optString("downloadurl"), jsondata);
			} catch (Exception e) {
				e.printStackTrace();
				kn.alert("无法创建临时文件，无权限或者无SD卡：" + e.getMessage().toString());
			}

		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsondata.optString("downloadurl")));
			startActivity(intent);
			kn.alert("请在下载后完成后，点击进行安装更新包！");
		}
	}

	/**
	 * 设置进度提示信息
	 * 
	 * @param tips
	 * @return void
	 */
	private void setPorgressTips(String tips) {
		progressBarTextTips.setText(tips);
	}

	/**
	 * 设置进度条信息
	 * 
	 * @param show
	 * @param progress
	 * @param msg
	 * @return void
	 */
	private void setPorgressInfo(boolean show, int progress, String msg) {
		// Only the start message resets the bar's max, from 100 to size. For example, with size
		// 2704812 and hasRead 1352406, bfb is 50 and the text is "50% (1352406/2704812)".
		if (msg.equals("开始下载更新包...")) {
			progressBar1.setMax(size);
		}
		progressBar1.setProgress(progress);
		progressBarBfb.setText(Math.round(bfb) + "% (" + progress + "/" + size + ")");
		if (msg != null && !msg.equals("") && msg.length() > 0) {
			setPorgressTips(msg);
		}
	}

	/**
	 * 下载apk 并更新
	 * 
	 * @param urlstr apk 文件的下载地址
	 * @param des 版本信息
	 * @return void
	 */

	protected void downloadFile(final String urlstr, JSONObject des) {

		// The dialog cannot be cancelled. Its bar and text views are kept in fields so handler
		// messages can update them while the download runs.
		builder = new AlertDialog.Builder(this);
		builder.setTitle("需要升级");
		builder.setMessage("升级说明：\n" + des.optString("des") + "\n正在下载中，请稍候...");
		View view = LayoutInflater.from(this).inflate(R.layout.lib_progressbar, null);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBarTextTips = (TextView) view.findViewById(R.id.progressBarTextTips);
		progressBarBfb = (TextView) view.findViewById(R.id.progressBarBfb);
		progressBar1.setMax(100);
		progressBar1.setProgress(0);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.create().show();
		setPorgressInfo(true, 1, "开始准备更新...");
		new Thread(new Runnable() {
			private Message msg;

			@Override
			public void run() {
				try {
					// Appends rt with kn.time() so each request URL differs. Because it joins with
					// "?", urlstr is expected to have no query string.
					URL url = new URL(urlstr + "?rt=" + kn.time());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(60 * 1000);
					conn.setReadTimeout(5 * 60 * 1000);
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setUseCaches(false);
					conn.setRequestProperty("Accept", "text/html,application/vnd.android.package-archive;q=0.9,*/*;q=0.8");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Cache-Control", "max-age=0");
					// setRequestProperty replaces an earlier value for the same key, so only
					// "no-cache" is sent as Cache-Control.
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setRequestProperty("Pragma", "no-cache");
					conn.setRequestProperty("Accept-encoding", "deflate");
					conn.setRequestProperty("Referer", urlstr);
					conn.setRequestProperty("Accept-Language", "zh-cn,chrome://global/locale/intl.properties;q=0.5");
					conn.setRequestProperty("User-Agent",
							KnowOrNot.USER_AGENT);

					// Length falls back in order: getContentLength, the raw content-length header,
					// the length of any existing file, then a fixed default. For example, a
					// response with no length and no earlier file gets 2704812.
					size = conn.getContentLength();

					InputStream input = conn.getInputStream();

					if (size <= 1) {
						size = conn.getHeaderFieldInt("content-length", -1);
					}
					// 无法获取长度时使用已有文件大小或默认值
					if (size <= 1) {
						long fsize = file.length();
						if (fsize > 1) {
							size = (int) fsize;
						} else {
							size = 2704812;
						}
					}
					OutputStream output = new FileOutputStream(file);

					handler.sendEmptyMessage(1);
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
						hasRead += len;
						// bfb is an integer percentage. After 1024 bytes of a 2704812-byte file it
						// is 0, and it can pass 100 when the guessed size is too small.
						bfb = hasRead * 100 / size;
						// One message is sent per buffer read. The handler reads hasRead when it
						// runs, so it shows the latest count, not the count at send time.
						handler.sendEmptyMessage(2);
					}
					output.flush();
					output.close();
					input.close();
					conn.disconnect();
					handler.sendEmptyMessage(3);
				} catch (MalformedURLException e) {
					e.printStackTrace();

					msg = new Message();
					msg.obj = e;
					msg.what = 9;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();

					msg = new Message();
					msg.obj = e;
					msg.what = 9;
					handler.sendMessage(msg);
				}

			}

		}).start();

	}

	/**
	 * 准备开始安装 apk
	 * 
	 * @param file
	 * @param error
	 * @return void
	 */
	public void callback(File file, Exception error) {
		// A non-null file means success and starts installation. Otherwise error must be non-null,
		// because its message is read.
		if (file != null) {
			kn.alert("下载成功~，开始升级 ");
			install_apk(file);
		} else {
			Toast.makeText(this, "下载出错：" + error.getMessage(), Toast.LENGTH_LONG).show();
			kn.gotoNetWorkSet();
			finish();
		}
	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 * @return void
	 */
	private void install_apk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The install screen is started in a new task before this activity finishes, so it is not
		// tied to this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session tracking needs onPause and onResume called in pairs from these lifecycle
		// methods.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void getUpdatePoints(int arg0) {
		
	}

	@Override
	public void getUpdatePointsFailed(String arg0) {
		
	}

}
