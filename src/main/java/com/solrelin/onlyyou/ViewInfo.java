/*
 * Shows one item followed by its comments, which are fetched in pages. The item arrives as a JSON
 * string in the "iteminfo" intent extra and stays as row 0 of datalist. get_comment appends each
 * fetched comment page after that row. The isloading and islastpage flags gate every request, so
 * loads start only from onCreate, from scrolling to the last row, or after a returned comment
 * submission resets the list. A bottom popup menu offers comment, share, favourite, copy, author
 * page and knowcount/unknowcount votes. Voted ids are stored in the "KnowOrNotCheck" preferences
 * so a repeat vote on the same id is refused.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.onlyyou.adapters.adapter_comment;
import com.solrelin.picpopupwindow.SelectPicPopupWindow;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewInfo extends Activity {
	private adapter_comment adapter_comment;
	/**
	 * Shared with the adapter: index 0 is the item itself and later indexes are comments, so every
	 * change needs notifyDataSetChanged to show.
	 */
	private LinkedList<JSONObject> datalist = new LinkedList<JSONObject>();
	private boolean islogin = true;
	/**
	 * Set when a page returns fewer than pagesize rows or none, which stops further requests until
	 * onActivityResult resets it.
	 */
	private boolean islastpage = false;
	/**
	 * One-based page number; scrolling increments it before a request, and an empty or failed
	 * response steps it back.
	 */
	private int page = 1;
	private int pagesize = 100;
	/**
	 * True from just before the ajax call until its callback runs, so overlapping page requests
	 * are never started.
	 */
	protected boolean isloading = false;
	protected ListView commListView; // 评论列表
	/**
	 * Written by onScroll and read by onScrollStateChanged to decide whether the last row is on
	 * screen.
	 */
	public int visibleLastIndex;
	public Button nextbt;
	public TextView navtitle;
	public Button rebt;
	private KnowOrNot kn;
	private JSONObject iteminfo;
	private SelectPicPopupWindow menuWindow;
	public boolean issendaction = false;
	private SharedPreferences pfc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.view_info);
		kn = new KnowOrNot(this);
		// 注入对象
		nextbt = (Button) findViewById(R.id.next_bt);
		navtitle = (TextView) findViewById(R.id.nav_title);
		rebt = (Button) findViewById(R.id.re_bt);
		commListView = (ListView) findViewById(R.id.comment_list);
		pfc = this.getSharedPreferences("KnowOrNotCheck",
				Context.MODE_PRIVATE);
		navtitle.setBackgroundColor(Color.TRANSPARENT);
		navtitle.setText(R.string.comment_list);
		nextbt.setText(R.string.more);
		// 右侧菜单
		nextbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show_Menu();
			}
		});
		// 返回按钮
		rebt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		try {
			// A parse failure shows a dialog whose button leaves the activity, and the return
			// skips adapter setup so no comments are requested.
			iteminfo = new JSONObject(getIntent().getStringExtra("iteminfo")
					.toString());
			// The item is put at index 0 so it renders above the comments; the vote callback and
			// the author-page action read it from there.
			datalist.addFirst(iteminfo);
		} catch (JSONException e) {
			e.printStackTrace();
			String message = "发生错误了：" + e.getMessage().toString();
			kn.show_message(R.string.msgtitle, message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onBackPressed();
						}
					});
			return;
		}
		// 注入评论适配器
		adapter_comment = new adapter_comment(this, datalist, kn);
		commListView.setAdapter(adapter_comment);
		commListView.setOnItemClickListener(new CommonListItemCLick());
		commListView.setOnScrollListener(new MyOnScroll());
		get_comment(); // 获取评论
	}

	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed before dispatching on the tapped button's id.
			menuWindow.dismiss();
			Log.e("ONclick", String.valueOf(v.getId()));
			switch (v.getId()) {
			case R.id.btn_sendcomment:// 提交评论
				kn.ShowComment(ViewInfo.this, "info", iteminfo);
				break;
			case R.id.btn_sharecontent:// 分享内容
				KnowOrNot.shareText(ViewInfo.this, "分享内容",
						iteminfo.optString("content"));
				break;
			case R.id.btn_addfav:// 添加到收藏夹
				int thisid = iteminfo.optInt("_id");
				kn.addfav(thisid);
				break;
			case R.id.btn_copy_content:// 复制内容;
				KnowOrNot.copyText(ViewInfo.this,
						iteminfo.optString("content"));
				kn.alert(getString(R.string.copy_tips));
				break;
			case R.id.btn_goto_userhome: // 去个人主页
				System.out.println("gotouser");
				// Row 0's "uinfo" is the author object of the item being viewed.
				GoToUserHome(datalist.get(0).optJSONObject("uinfo").toString());
				break;
			case R.id.btn_check_digo: // 增加 unknowcount
				int id = iteminfo.optInt("_id");
				// An id already recorded by saveActionID is refused locally with no network call.
				if (isActionID(id)) {
					kn.alert(getString(R.string.check_error));
					break;
				}
				// The type string tells myCallback which counter on row 0 to increment.
				kn.checkContent(id, "unknowcount", new myCallback(v, id,"unknowcount"));
				break;
			case R.id.btn_check_shit: // 增加 knowcount
				int xid = iteminfo.optInt("_id");
				if (isActionID(xid)) {
					kn.alert(getString(R.string.check_error));
					break;
				}
				kn.checkContent(xid, "knowcount", new myCallback(v, xid,"knowcount"));
				break;
			default:
				break;
			}
		}
	};

	private void show_Menu() {
		// A new popup is built on each open, and the field keeps it so itemsOnClick can dismiss
		// it.
		menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
		menuWindow.showAtLocation(
				(View) this.findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void get_comment() {
		if (!isloading && !islastpage) {
			// Appends item id, pagesize and page to the authenticated base URL, e.g.
			// "&id=42&pagesize=100&page=2".
			String url = kn.get_auth_url("/list/comment.api", islogin);
			url += "&id=" + iteminfo.optInt("_id");
			url += "&pagesize=" + pagesize;
			url += "&page=" + page;
			View lbar = this.findViewById(R.id.progressbar);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {
					if (json != null) {
						int error = json.optInt("error");
						if (error == 0) {
							JSONArray dataArray = json.optJSONArray("data");
							int icount = dataArray.length();
							if (icount > 0) {
								for (int i = 0; i < icount; i++) {
									datalist.addLast(dataArray.optJSONObject(i));
									adapter_comment.notifyDataSetChanged();
								}
								// A short page, e.g. 37 rows against pagesize 100, marks the end
								// so scrolling stops requesting.
								if (icount < pagesize) {
									islastpage = true;
								}
							} else {
								// The page counter is stepped back after an empty response. If
								// scrolling asked for page 3, page becomes 2 and no_more is shown;
								// an empty first page gives 0 and no_more_commit.
								page--;
								islastpage = true;
								if (page > 1) {
									kn.alert(getString(R.string.no_more));
								} else {
									kn.alert(getString(R.string.no_more_commit));
								}
							}
						} else {
							// A server-side error shows its message, and the dialog button leaves
							// the activity.
							kn.show_message(R.string.msgtitle,
									json.optString("message"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											onBackPressed();
										}
									});
						}
					} else {
						kn.alert("发生错误：\n" + status.getMessage().toString());
						page--; // 失败的页下次重新加载
					}
					// Cleared on every outcome so the next scroll can request again.
					isloading = false;
				}
			};
			isloading = true;
			// AQuery shows the progressbar view while the request runs.
			kn.aq.progress(lbar).ajax(url, JSONObject.class, cb);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:" + requestCode + " resultCode:"
				+ Activity.RESULT_OK + " resultCode: " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100: // 评论提交后刷新列表
				// After a returned submission, paging restarts at 1, row 0 is restored, and the
				// adapter cache is emptied so rows rebuild before the reload.
				page = 1;
				islastpage = false;
				datalist.clear();
				datalist.addFirst(iteminfo);
				adapter_comment.cache.clear();
				adapter_comment.notifyDataSetChanged();
				get_comment();
				break;
			}
		}
	}

	public class CommonListItemCLick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> daAdapterView, View cuurview,
				int riwei, long itemid) {
			// A row whose view id is lvitemid opens the menu through nextbt; any other row opens
			// that commenter's page.
			if (cuurview.getId() == R.id.lvitemid) {
				nextbt.performClick();
			} else {
				// The list has no header views, so the click position indexes datalist directly.
				JSONObject info = datalist.get(riwei)
						.optJSONObject("uinfo");
				kn.addCount("GoToUserHome", info.optString("uid"));
				GoToUserHome(info.toString());
			}
		}
	}

	/**
	 * 评论列表滚动时
	 */
	protected class MyOnScroll implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// This fires on every scroll-state change while the last row is visible and no page is
			// loading or left to load. With first visible 5 and 10 visible, the index is 14, so an
			// adapter count of 15 requests the next page.
			if (!isloading && !islastpage && visibleLastIndex >= adapter_comment.getCount() - 1) {
				// Incremented before the request; a failed callback decrements it so the same page
				// is retried.
				page = page + 1;
				get_comment();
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

	private void saveActionID(int id) {
		SharedPreferences pf = this.getSharedPreferences(
				"KnowOrNotCheck", Context.MODE_APPEND);
		try {
			// Preferences hold one JSON object under "checkallid", and voting on id 42 adds
			// "id_42": true to it.
			JSONObject oldlist = new JSONObject(pf.getString("checkallid", "{}"));
			oldlist.put("id_" + id, true);
			String checkallid = oldlist.toString();
			// commit writes synchronously, so a following isActionID sees the new id.
			pf.edit().putString("checkallid", checkallid).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isActionID(int id) {
		boolean resutl = false;
		try {
			pfc = this.getSharedPreferences("KnowOrNotCheck",
					Context.MODE_PRIVATE);
			JSONObject oldlist = new JSONObject(pfc.getString("checkallid",
					"{}"));
			// A missing key or an unparseable store both yield false, allowing the vote.
			if (oldlist.optBoolean("id_" + id)) {
				resutl = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resutl;
	}

	/**
	 * 去看谁说的
	 * 
	 * @param userinfo
	 */
	public void GoToUserHome(String userinfo) {
		Log.e("GoToUserHome", userinfo);
		// The user JSON string is passed unchanged to UserView as the "userinfo" extra.
		Intent intent = new Intent(ViewInfo.this, UserView.class);
		intent.putExtra("userinfo", userinfo);
		startActivity(intent);
	}

	/**
	 * Carries the voted id and counter name into the response handler.
	 */
	public class myCallback extends AjaxCallback<JSONObject> {
		private View view = null;
		private int id = 0;
		private String sendtype = null;
		public myCallback(View v, int id,String type) {
			view = v;
			this.id = id;
			this.sendtype = type;
		}
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			issendaction = false;
			if (json != null) {
				int error = json.optInt("error");
				String message = json.optString("message");
				if (error == 0) {
					// The id is recorded only on success, so failed votes can be retried.
					saveActionID(id);
					JSONObject info = datalist.get(0);
					try {
						if(sendtype.equals("unknowcount")){
							// optInt treats a missing counter as 0, so e.g. unknowcount 7 becomes
							// 8.
							datalist.get(0).put("unknowcount",info.optInt("unknowcount")+1);
						}else{
							datalist.get(0).put("knowcount",info.optInt("knowcount")+1);
						}
						// The adapter cache is cleared before notifying so row 0 redraws with the
						// new count.
						adapter_comment.cache.clear();
						adapter_comment.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println("json:"+e.toString());
					}
					kn.alert(message);
				} else {
					kn.alert("发生错误：\n" + message);
				}
			} else {
				// A null json means no usable response came back.
				kn.alert("请连接网络后重新运行~");
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops the adapter's cache and AQuery's shared bitmap cache.
		adapter_comment.cache.clear();
		BitmapAjaxCallback.clearCache();
	}
}
