/*
 * Lists one user's posts as simple rows showing the content, a line of up and down vote counts and
 * the comment count. The recycled view is reused when one is given, and every call binds the row
 * again from datalist.
 */
package com.solrelin.onlyyou.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.solrelin.onlyyou.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class adapter_viewuser extends BaseAdapter
{

	public Context				   context;
	public LayoutInflater		   lay;
	public LinkedList<JSONObject>	   datalist;
	private AQuery					aq;



	public adapter_viewuser(Context context, LinkedList<JSONObject> artlist)
	{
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
		return datalist.get(position);
	}



	@Override
	public long getItemId(int position)
	{
		return datalist.get(position).optInt("_id");
	}



	@Override
	public View getView(int position, View view, ViewGroup viewgroup)
	{
		if (view == null)
		{
			// A row is inflated only when none is handed in for recycling.
			view = lay.inflate(R.layout.lv_user_view_item, null);
		}
		aq = new AQuery(view);
		JSONObject data = datalist.get(position);
		aq.id(R.id.content).text(data.optString("content"));
		// Example: unknowcount "3" and knowcount "1" give "3人顶，1人踩"; missing keys become empty
		// strings, which leaves "人顶，人踩".
		aq.id(R.id.knowcount).text(data.optString("unknowcount") + "人顶，" + data.optString("knowcount") + "人踩");
		aq.id(R.id.comment_count).text(data.optString("comcount"));
		return view;
	}

}
