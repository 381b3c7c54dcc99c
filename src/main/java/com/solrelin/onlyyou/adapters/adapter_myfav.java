/*
 * Renders the user's favourite posts for the MyFavorite screen in the post layout, showing author
 * details, text and counters. Tapping the face opens UserView with the author's JSON as a string.
 * Built rows are kept in a position-keyed map that is read only when it holds more than one entry.
 * Before each insertion the map is emptied if its size exceeds maxmem. Cached rows skip binding,
 * but their click listener is attached again on every call.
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
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.MyFavorite;
import com.solrelin.onlyyou.R;
import com.solrelin.onlyyou.UserView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class adapter_myfav extends BaseAdapter
{

	public MyFavorite					context;
	public LayoutInflater						lay;
	public LinkedList<JSONObject>				datalist;
	public HashMap<String, View>				cacheViews	= new HashMap<String, View>();
	private int									maxmem		= 75;
	public boolean								issendaction= false;
	private ImageOptions						imgpf	= null;



	public adapter_myfav(MyFavorite context, LinkedList<JSONObject> artlist)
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
		// An out-of-range position yields null here, while getItemId and getView would throw.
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
		// No fallback is applied, so every item must carry a "uinfo" object for the calls below
		// and the click handler.
		final JSONObject info = data.optJSONObject("uinfo");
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
				// With maxmem at 75, a map of 76 rows is emptied before this row goes in, so it
				// never holds more than 76.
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
				// The author's JSON is passed to UserView as a string under the "userinfo" key.
				intent.putExtra("userinfo", info.toString());
				context.startActivity(intent);
			}
		});
		return v;
	}



	private void clearCacheViews()
	{
		int size = cacheViews.size();
		// Example: 80 cached rows give mustdelcount 5, which empties the whole map rather than
		// removing five rows.
		int mustdelcount = size - maxmem;
		if (mustdelcount > 0)
		{
			cacheViews.clear();
		}
	}

}
