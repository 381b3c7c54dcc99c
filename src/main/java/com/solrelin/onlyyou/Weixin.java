/*
 * Lists entries fetched once from the authenticated "/weixin" endpoint, showing a load_more footer
 * while the request runs. A non-empty result is added to the adapter and the footer removed. An
 * empty result or server error turns the footer into a not_find_more notice and empties the list.
 * A network failure only shows an alert. Analytics sessions follow onPause/onResume.
 */
package com.solrelin.onlyyou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.onlyyou.adapters.adapter_weixin;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weixin extends Activity {
	public KnowOrNot kn;
	private adapter_weixin adapter;
	private ListView wlist;
	/**
	 * One footer view serves both as the loading indicator and as the no-result notice.
	 */
	private View footerview;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.tab_weixin);
		kn = new KnowOrNot(this);
		kn.init_top_nav(R.id.bt_weixin);
		wlist = (ListView) findViewById(R.id.weixin_list);
		adapter = new adapter_weixin(this);
		// 底部加载显示
		footerview = View.inflate(this, R.layout.load_more, null);
		// The footer is added before setAdapter, which older Android versions require for footers
		// to appear.
		wlist.addFooterView(footerview);
		wlist.setAdapter(adapter);
		wlist.setSelected(false);
		GetShowData();
	}

	/**
	 * 显示无结果
	 */
	public void ShowNoResult() {
		// The footer is rewritten only while attached, so after a successful load removed it, no
		// notice appears; the text changes while detached, then it is re-added.
		if (wlist.getFooterViewsCount() > 0) {
			wlist.removeFooterView(footerview);
			TextView textView = (TextView) footerview.findViewById(R.id.textView1);
			textView.setText(getString(R.string.not_find_more));
			wlist.addFooterView(footerview);
		}
		adapter.dataList.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取列表数据
	 */
	private void GetShowData() {

		String url = kn.get_auth_url("/weixin", true);
		kn.aq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							int error = json.optInt("error");
							if (error == 0) {
								JSONArray data = json.optJSONArray("data");
								int datacount = data.length();
								if (datacount > 0) {
									adapter.addItemAll(data);
									// The guard avoids removing a footer that is already gone.
									if (wlist.getFooterViewsCount() > 0)
										wlist.removeFooterView(footerview);
								} else {
									ShowNoResult();
								}
							} else {
								kn.alert(json.optString("message"));
								ShowNoResult();
							}
						} else {
							System.out.println(status);
							kn.alert(getString(R.string.on_error) + "\n"
									+ status.getMessage().toString());
						}
					}
				});
	}

	public void addCount(String evt_id, String evt_lev) {
		// Forwards the event id and its label to MobclickAgent as a custom event.
		MobclickAgent.onEvent(Weixin.this, evt_id, evt_lev);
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
}
