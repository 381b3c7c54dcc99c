/*
 * Renders notification rows with the usual recycled-view pattern: each inflated row carries a
 * ViewHolder with its five child views as its tag, so later binds skip findViewById. Every call
 * first resets the quote line and the content height, then chooses the label, content text and
 * quote from "datatype". "comment" and "replay" show the reply text and quote the item's qtext.
 * "check" turns data.type into an action description and quotes srcdata's content. Any other type
 * shows the notice's own content at a fixed height with the quote hidden. The avatar opens
 * UserView with the author's JSON.
 */
package com.solrelin.onlyyou.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solrelin.onlyyou.KnowOrNot;
import com.solrelin.onlyyou.R;
import com.solrelin.onlyyou.UserView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class adapter_notice extends BaseAdapter
{

	public Context					 context;
	public LayoutInflater			 lay;
	public LinkedList<JSONObject>	 datalist;
	public HashMap<String, View>	 cacheViews	= new HashMap<String, View>();
	private int						 maxmem		= 75;
	private AQuery					 aq;
	private ImageOptions			 imgpf = null;
	/**
	 * Holds the child views found once per inflated row, so rebinding a recycled row needs no
	 * lookups.
	 */
	static class ViewHolder
	{
		TextView content;
		ImageView userface;
		TextView qtext;
		TextView nickname;
		TextView notice_type;
	}



	public adapter_notice(Context context, LinkedList<JSONObject> artlist)
	{
		this.context = context;
		this.datalist = artlist;
		this.lay = LayoutInflater.from(this.context);
		imgpf = KnowOrNot.getImageRound();
  	// Turns on in-memory caching for these image options before any avatar loads.
  	imgpf.memCache=true;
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
		ViewHolder holder = null;
		// A null view means a fresh row: it is inflated and tagged with a new holder, while a
		// recycled row has its holder read back from the tag.
		if (view == null)
		{
			holder = new ViewHolder();
			// view的方式将一个layout资源文件换成一个View。然后每一个list的view加入view
			view = lay.inflate(R.layout.lv_notice_item, null);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			holder.notice_type = (TextView) view.findViewById(R.id.notice_type);
			holder.qtext = (TextView) view.findViewById(R.id.qtext);
			holder.userface = (ImageView) view.findViewById(R.id.userface);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		aq = new AQuery(view);
		JSONObject data = datalist.get(position);
		final JSONObject info = data.optJSONObject("uinfo");
		String datatype = data.optString("datatype");// 数据类型
		String contentText = "";
		String qtext = "";
		// 各种数据类
		JSONObject datainfo = data.optJSONObject("data");
		JSONObject sdata = data.optJSONObject("srcdata");
		// A recycled row may come from an "other" notice: its quote line and content height are reset.
		aq.id(holder.qtext).visible();
		aq.id(holder.content).height(ViewGroup.LayoutParams.WRAP_CONTENT);
		// control text
		if (datatype.equals("comment"))
		{
			aq.id(holder.notice_type).text(context.getString(R.string.notice_commit)).textColor(context.getResources().getColor(R.color.comment));
			contentText = datainfo.optString("content");
			// The quote is built as full-width parentheses around the notice_you_pub string
			// followed by the quoted text in curly quotes, e.g. “hello”.
			qtext = "（" + context.getString(R.string.notice_you_pub) + "“" + datainfo.optString("qtext") + "”" + "）";
		}
		else if (datatype.equals("replay"))
		{
			aq.id(holder.notice_type).text(context.getString(R.string.notice_reply)).textColor(context.getResources().getColor(R.color.replay));
			contentText = datainfo.optString("content");
			qtext = "（" + context.getString(R.string.notice_you_pub) + "“" + datainfo.optString("qtext") + "”" + "）";
		}
		else if (datatype.equals("check"))
		{
			aq.id(holder.notice_type).text(context.getString(R.string.notice_declare));
			// Reads the same "data" object as datainfo and maps its "type" through
			// getDataCheckName.
			contentText = getDataCheckName(data.optJSONObject("data").optString("type"));
			qtext = "（" + context.getString(R.string.notice_you_pub) + "“" + sdata.optString("content") + "”" + "）";
		}
		else
		{
			// 其他
			aq.id(holder.notice_type).text(context.getString(R.string.notice_other)).textColor(context.getResources().getColor(R.color.c_999));
			contentText = data.optString("content");
			// Other notices get a fixed content height and no quote line; the resets above undo
			// both when this row is reused for another type.
			aq.id(holder.content).height(60);
			aq.id(holder.qtext).gone();
		}
		// A ": " suffix is added to the nickname, so it reads like a speaker label before the
		// content.
		aq.id(holder.nickname).text(info.optString("nickname") + ": ");
		// 事件
		aq.id(holder.userface).image(info.optString("face"), imgpf).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, UserView.class);
				intent.putExtra("userinfo", info.toString());
				context.startActivity(intent);
			}
		});
		// 文字填充
		aq.id(holder.content).text(contentText);
		aq.id(holder.qtext).text(qtext);
		return view;
	}



	/**
	 * 获取操作说明
	 * 
	 * @param datatype
	 * @return
	 */
	private String getDataCheckName(String datatype)
	{
		// "unknowcount" maps to notice_digg_one and "knowcount" to notice_shit_one; any other
		// value, including an empty string, falls through to notice_kill_one.
		String re = "";
		if (datatype.equals("unknowcount"))
		{
			re = context.getString(R.string.notice_digg_one);
		}
		else if (datatype.equals("knowcount"))
		{
			re = context.getString(R.string.notice_shit_one);
		}
		else
		{
			re = context.getString(R.string.notice_kill_one);
		}
		return re;
	}
}
