/*
 * Binds a list of JSON objects to list rows: position 0 is drawn with the full post layout, and
 * every later position is drawn as a comment row whose nickname and text get two grey tones. Each
 * built row is stored in a map keyed by its position string and returned as-is on later calls, so
 * the recycled view passed in is never used. A cached row is never bound again to current data.
 * The map is emptied as a whole, not trimmed, once it grows past 75 entries.
 */
package com.solrelin.onlyyou.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.R;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class adapter_comment extends BaseAdapter
{

	public Activity							context;
	public LayoutInflater				lay;
	public LinkedList<JSONObject>	datalist;
	public KnowOrNot					  kn			= null;
	public AQuery						aq			= null;
	public HashMap<String, View>			cache	= new HashMap<String, View>();
	private ImageOptions						imgpf	= null;



	/**
	 * Returns null when the map is empty or the key is absent; any exception from the lookup is
	 * swallowed and also gives null.
	 */
	public View getCache(String key)
	{
		View v = null;
		try
		{
			if (cache.size() >= 1)
			{
				v = cache.get(key);
			}
		}
		catch (Exception e)
		{
		}
		return v;
	}

	public void setCache(String key, View v)
	{
		// Once 76 rows are stored, the next insertion empties the map first, so afterwards it
		// holds only that one new row.
		if (cache.size() > 75)
		{
			cache.clear();
		}
		cache.put(key, v);
	}



	public adapter_comment(Activity context, LinkedList<JSONObject> artlist, KnowOrNot kn)
	{
		imgpf = KnowOrNot.getImageRound();
		this.context = context;
		this.datalist = artlist;
		this.kn = kn;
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
		return datalist.get(position);
	}



	@Override
	public long getItemId(int position)
	{
		// optInt falls back to 0 when "_id" is missing or not numeric, so such items all report id
		// 0.
		return datalist.get(position).optInt("_id");
	}

	/**
	 * Set only by the comment-row branch of getView; the post branch declares a local of the same
	 * name that shadows it.
	 */
	private JSONObject	info	= null;



	@Override
	public View getView(int position, View view, ViewGroup viewgroup)
	{
		// A hit skips all the binding below and returns the stored view unchanged, whatever
		// datalist now holds at that position.
		View v = getCache(position + "");
		JSONObject data = datalist.get(position);
		if (v == null)
		{
			System.out.println("没使用缓存");
			// Only position 0 gets the post layout with vote and comment counters; positions 1 and
			// up get the comment layout.
			if (position <= 0)
			{
				v = lay.inflate(R.layout.lv_item, null);
				aq = new AQuery(v);
				JSONObject info = data.optJSONObject("uinfo");
				aq.id(R.id.nickname).text(info.optString("nickname"));
				aq.id(R.id.userface).image(info.optString("face"), imgpf);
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
				String drtype = info.optString("drtype");
				if (drtype.equals("android"))
				{
					aq.id(R.id.dricon).image(R.drawable.andriod_con);
				}
				// city
				String ucitytext = "(" + info.optString("drname") + ")" + " " + info.optString("city");
				// At 22 characters or more the text size shrinks; the string is written into
				// user_city either way.
				if (ucitytext.length() >= 22)
				{
					int textsize = KnowOrNot.dip2px(context, 6);
					System.out.println("ucitytext size: " + ucitytext.length() + " textsize: " + textsize);
					aq.id(R.id.user_city).textSize(textsize);
				}
				aq.id(R.id.user_city).text(ucitytext);
				TextView contentt = (TextView) v.findViewById(R.id.content);
				contentt.setAutoLinkMask(Linkify.WEB_URLS);
				contentt.setText(data.optString("content"));
				aq.id(R.id.digbt).text(data.optString("unknowcount"));
				aq.id(R.id.shitbt).text(data.optString("knowcount"));
				aq.id(R.id.comment_bt).background(R.drawable.comment_bg2);
				aq.id(R.id.comment_count).text(data.optString("comcount"));
			}
			else
			{
				v = lay.inflate(R.layout.lv_comment_item, null);
				AQuery aq2 = new AQuery(v);
				info = data.optJSONObject("uinfo");
				aq2.id(R.id.comment_userface).image(info.optString("face"), imgpf);
				// Span example: nickname "Ann" plus "说：" is 5 characters, so characters 0 to 4 get
				// the lighter grey (153) and characters 5 to the end, the content, get the darker
				// grey (102).
				String nickname = info.optString("nickname") + "说：";
				String ctext = nickname + data.optString("content");
				TextView cc = aq2.id(R.id.comment_content).getTextView();
				SpannableStringBuilder style = new SpannableStringBuilder(ctext);
				style.setSpan(new ForegroundColorSpan(Color.argb(255, 153, 153, 153)), 0, nickname.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new ForegroundColorSpan(Color.argb(255, 102, 102, 102)), nickname.length(),
						ctext.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				cc.setText(style);
			}
			// Whichever branch ran, aq is left pointing at the row built last.
			aq = new AQuery(v);
			setCache(position + "", v);
		}
		return v;
	}

}
