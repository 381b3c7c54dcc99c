/*
 * Shows a list of account entries that the adapter owns, filled through addItem and addItemAll,
 * with each append refreshing the list. Rows use a WeiHolder tag so recycled views skip
 * findViewById. Every bind reports a "showlist" count for the entry's name to the Weixin activity.
 * Each bind also wires the add button to a listener that reports "clickid" and passes the entry's
 * url to KnowOrNot.AddWeixinID.
 */
package com.solrelin.onlyyou.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.R;
import com.solrelin.onlyyou.Weixin;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class adapter_weixin extends BaseAdapter
{


	private Weixin									   context;
	private LayoutInflater								lay;
	/**
	 * Starts empty and is filled only by this adapter's add methods, in insertion order.
	 */
	public LinkedList<JSONObject>							 dataList = new LinkedList<JSONObject>();
	public static class WeiHolder
	{
		public TextView name;
		public TextView des;
		public ImageView logo;
		public Button btadd;
	}
  private ImageOptions imgpf;

	public adapter_weixin(Weixin context)
	{
		this.context = context;
		this.imgpf = KnowOrNot.getImageRound();
		this.lay = LayoutInflater.from(this.context);
	}



	@Override
	public int getCount()
	{
		return dataList.size();
	}

	public void addItem(JSONObject json){
		dataList.addLast(json);
		notifyDataSetChanged();
	}
	public void addItemAll(JSONArray data){
		// notifyDataSetChanged runs once per element, and an element that is not a JSON object is
		// appended as null by optJSONObject.
		for (int i = 0; i < data.length(); i++)
		{
			addItem(data.optJSONObject(i));
		}
	}

	@Override
	public JSONObject getItem(int position)
	{
		return dataList.get(position);
	}



	@Override
	public long getItemId(int position)
	{
		// Item ids come from "addtime"; entries without it all get id 0.
		return getItem(position).optInt("addtime");
	}



	@Override
	public View getView(int position, View cView, ViewGroup parent)
	{
		WeiHolder holder = null;
		if (cView != null)
		{
			try
			{
				// If the tag is not a WeiHolder, the cast failure is swallowed and holder stays
				// null, which forces a fresh inflate below.
				holder = (WeiHolder) cView.getTag();
			}
			catch (Exception e)
			{
			}
		}

		JSONObject info = getItem(position);

		if (cView == null || holder == null)
		{

			// view的方式将一个layout资源文件换成一个View。然后每一个list的view加入view
			cView = lay.inflate(R.layout.lv_weixin_item, null);

			holder = new WeiHolder();
			holder.name = ((TextView) cView.findViewById(R.id.name));
			holder.des = ((TextView) cView.findViewById(R.id.des));
			holder.btadd = (Button) cView.findViewById(R.id.bt_add);
			holder.logo = (ImageView) cView.findViewById(R.id.logo);
			cView.setTag(holder);
		}
		
		// Runs on every bind, so an entry that scrolls out and back into view is reported again
		// each time.
		context.addCount("showlist", info.optString("name"));
		// 事件
		AQuery aq = new AQuery(cView);
		aq.id(holder.name).text(info.optString("name"));
		aq.id(holder.des).text(info.optString("des"));
		aq.id(holder.logo).image(info.optString("logo"), imgpf);
		// The listener captures the position at bind time and looks the entry up again on click,
		// so it acts on whatever entry sits at that position when tapped.
		aq.id(holder.btadd).clicked(new OnBottonClick(position));

		return cView;
	}

	public class OnBottonClick implements View.OnClickListener
	{
		private int location;

		public OnBottonClick(int location)
		{
			this.location = location;
		}

		@Override
		public void onClick(View v)
		{
			JSONObject json = getItem(location);
			context.addCount("clickid", json.optString("name"));
			KnowOrNot.AddWeixinID(context, json.optString("url"));
		}
	}

}
