/*
 * Renders a feed of JSON posts for the Home screen in the post layout, showing author details,
 * text and counters. Tapping the face opens UserView with the author's JSON passed as a string.
 * Built rows go into a map keyed by position and are reused on later calls. The map is consulted
 * only when it holds more than one entry. Before each insertion it is emptied if its size exceeds
 * maxmem. The face click listener is attached again on every call, for both new and cached rows.
 */
package com.solrelin.onlyyou.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solrelin.onlyyou.Home;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.R;
import com.solrelin.onlyyou.UserView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class adapter_home extends BaseAdapter
{

	public Home									context;
	public LayoutInflater						lay;
	public LinkedList<JSONObject>				datalist;
	public HashMap<String, View>				cacheViews	= new HashMap<String, View>();
	private int									maxmem		= 75;
	public boolean								issendaction= false;
	private ImageOptions						imgpf	= null;



	public adapter_home(Home context, LinkedList<JSONObject> artlist)
	{
		imgpf = KnowOrNot.getImageRound();
		this.context = context;
		this.datalist = artlist;
		this.lay = LayoutInflater.from(this.context);
	}



	@Override
	public int getCount()
	{
		return datalist.size();
	}



	@Override
	public JSONObject getItem(int position)
	{
		// Returns null instead of throwing for an out-of-range position; getItemId and getView do
		// no such check.
		JSONObject j=null;
		try{
			j=datalist.get(position);
		}catch(Exception e){
			
		}
		return j;
	}



	@Override
	public long getItemId(int position)
	{
		return datalist.get(position).optInt("_id");
	}



	@Override
	@SuppressLint("ShowToast")
	public View getView(final int position, View view, ViewGroup viewgroup)
	{
		View v = null;
		// With zero or one cached rows the lookup is skipped, so while the map holds a single
		// entry, that row is inflated and bound again and overwrites itself in the map.
		if (cacheViews.size() > 1)
		{
			try
			{
				v = cacheViews.get(position + "");
			}
			catch (Exception e)
			{
			}
		}

		JSONObject data = datalist.get(position);

		AQuery aq;
		// Items without a "uinfo" object are shown with empty user fields.
		final JSONObject info = data.optJSONObject("uinfo") != null ? data.optJSONObject("uinfo") : new JSONObject();
		if (info != null)
		{
			if (v == null)
			{
				v = lay.inflate(R.layout.lv_item, null);
				aq = new AQuery(v);
				aq.id(R.id.nickname).text(info.optString("nickname"));
				aq.id(R.id.userface).image(info.optString("face"),imgpf);
				String sex = info.optString("sex");
				if (sex.equals("男"))
				{
					aq.id(R.id.sexicon).image(R.drawable.sex_m_icon);
				}
				else if (sex.equals("女"))
				{
					aq.id(R.id.sexicon).image(R.drawable.sex_w_icon);
				}
				else
				{
					aq.id(R.id.sexicon).gone();
				}
				// android
				if (info.optString("drtype").equals("android"))
				{
					aq.id(R.id.dricon).image(R.drawable.andriod_con);
				}
				// city
				String ucitytext = "(" + info.optString("drname") + ")" + " " + info.optString("city");
				if (ucitytext.length() >= 22)
				{
					int textsize = KnowOrNot.dip2px(context, 6);
					aq.id(R.id.user_city).textSize(textsize);
				}
				aq.id(R.id.user_city).text(ucitytext);
				aq.id(R.id.content).text(data.optString("content"));
				aq.id(R.id.digbt).text(data.optString("unknowcount"));
				aq.id(R.id.shitbt).text(data.optString("knowcount"));
				aq.id(R.id.comment_count).text(data.optString("comcount"));
				try
				{
					// Clearing runs before the put: when the map holds 76 rows, it is emptied and
					// then holds just this row, so it never exceeds 76.
					clearCacheViews();
					cacheViews.put(position + "", v);
				}
				catch (Exception e)
				{
					System.out.println("写入失败");
				}
				catch (OutOfMemoryError e)
				{
					System.out.println("OutOfMemoryError");
					maxmem = 75;
				}
			}
			else
			{
				aq = new AQuery(v);
			}
			aq.id(R.id.userface).clicked(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, UserView.class);
					// For items without "uinfo" the extra is the empty object string "{}".
					intent.putExtra("userinfo", info.toString());
					context.startActivity(intent);
				}
			});
			view = v;
		}
		return view;
	}



	private void clearCacheViews()
	{
		int size = cacheViews.size();
		// Example: with maxmem 75 and 76 cached rows, mustdelcount is 1 and the whole map is
		// dropped; with 75 rows it is 0 and nothing happens.
		int mustdelcount = size - maxmem;
		if (mustdelcount > 0)
		{
			cacheViews.clear();
		}
	}

}
