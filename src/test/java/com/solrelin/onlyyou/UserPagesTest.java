/*
 * Tests a user's home (UserView), the notice center (MoreNoticeCenter) and the favourites
 * (MyFavorite) against a backend seeded in setUp: me posts one entry (mine) and other posts two,
 * the first being theirs. Paging is driven with AppHost.scrollToEnd. A page fails either through
 * expire(), which swaps in an accesskey the server rejects and returns the real one for restoring,
 * or through a stopped backend. The tests then count backend.log entries to show that a failed
 * page is asked for again exactly once and that scrolling while a page loads asks for nothing.
 * Item clicks are checked through the Intent started next and its JSON extras.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 11, 12 and 13: a user's home, the notice center and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences(KnowOrNot.STORE_NAME, 0);
	private Backend backend;
	private String me, other;
	/**
	 * These are the _ids of me's post and of other's first post.
	 */
	private int mine, theirs;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		me = AppHost.signIn(backend, "我");
		other = AppHost.device(backend, "other", "小明");
		mine = AppHost.post(backend, me, "我发布的一条你不知道的事。");
		theirs = AppHost.post(backend, other, "小明发布的第一条你不知道的事。");
		AppHost.post(backend, other, "小明发布的第二条你不知道的事。");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Makes the stored login one the server no longer knows; returns the one it was. */
	private String expire() {
		String key = pre.getString("accesskey", "");
		// commit writes the change before returning, so the next request from the app carries the
		// rejected key.
		pre.edit().putString("accesskey", "expired").commit();
		return key;
	}

	private String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void userHomeShowsCountsAndPosts() throws Exception {
		// me marks theirs with unknowcount and comments on it, which yields 1 not-know, 0 know and
		// 1 comment in the counts below.
		AppHost.call(backend, "/user/check.api?accesskey=" + me, "id=" + theirs + "&settype=unknowcount");
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + me, "id=" + theirs + "&content=" + "真的吗");
		// asc=-1 is expected to put other's latest post first; the count of 2 published entries
		// confirms that row 0's uinfo is other's.
		JSONObject uinfo = AppHost.call(backend, "/list?accesskey=" + me + "&order=_id&asc=-1", null)
				.getJSONArray("data").getJSONObject(0).getJSONObject("uinfo");
		final UserView user = Robolectric.buildActivity(UserView.class, new Intent().putExtra("userinfo", uinfo.toString())).setup().get();
		// The counts arrive with a request, so the text is polled.
		AppHost.waitFor(() -> "共发布2条知道".equals(text(user.getWindow().getDecorView(), R.id.sendcount)));
		assertEquals("共收到1个不知道，0个知道，1条评论", text(user.getWindow().getDecorView(), R.id.notice_count));
		final ListView list = user.findViewById(R.id.infolistview);
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// A page the server turns down is asked for again; a second scroll state change while page 2
		// is loading asks for no other page.
		String key = expire();
		// With the rejected key, loading page 2 fails with the login-expired toast, and the key is
		// restored afterwards.
		AppHost.scrollToEnd(list, 2);
		AppHost.waitFor(() -> "发生错误：\n登录已经失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		pre.edit().putString("accesskey", key).commit();
		int calls = backend.log.size();
		// The same page is requested twice in a row; only one request may follow.
		AppHost.scrollToEnd(list, 2);
		AppHost.scrollToEnd(list, 2);
		AppHost.waitFor(() -> app.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, backend.log.size() - calls);
		// The single request asks for page 2 again, so the failed page was not counted as loaded.
		assertTrue(backend.log.get(calls).contains("&page=2&"));
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("小明发布的第一条你不知道的事。", text(row, R.id.content));
		// The unknowcount vote made at the start appears as the first count of this row.
		assertEquals("1人顶，0人踩", text(row, R.id.knowcount));
		list.performItemClick(row, 1, 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewInfo.class.getName(), view.getComponent().getClassName());
		assertEquals(theirs, new JSONObject(view.getStringExtra("iteminfo")).getInt("_id"));
	}

	@Test
	public void noticeCenterListsNoticesAndOpensThem() throws Exception {
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + other, "id=" + mine + "&content=" + "原来如此");
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + me, "id=" + theirs + "&content=" + "涨知识了");
		// The stored profile's _id is passed as touid, so the reply below is addressed to me.
		String uid = new JSONObject(app.getSharedPreferences(KnowOrNot.STORE_NAME, 0).getString("uinfo", "")).getString("_id");
		// Together with other's comment on mine and the vote on mine, this makes three notices;
		// me's own comment on theirs is not among them.
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + other, "id=" + theirs + "&touid=" + uid + "&content=" + "不客气");
		AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + mine + "&settype=knowcount");
		final MoreNoticeCenter center = Robolectric.buildActivity(MoreNoticeCenter.class).setup().get();
		final ListView list = center.findViewById(R.id.notice_list);
		// datalist is read directly; rows 0 to 2 are the vote, the reply and the comment, in that
		// order.
		AppHost.waitFor(() -> center.datalist.size() == 3);
		assertEquals(app.getString(R.string.notice_shit_one), text(list.getAdapter().getView(0, null, list), R.id.content));
		assertEquals("不客气", text(list.getAdapter().getView(1, null, list), R.id.content));
		assertEquals(app.getString(R.string.notice_commit), text(list.getAdapter().getView(2, null, list), R.id.notice_type));

		// A row of another kind, recycled for a comment, shows the comment's quote.
		center.datalist.add(new JSONObject().put("datatype", "system").put("content", "系统通知").put("uinfo", new JSONObject()));
		android.view.View recycled = list.getAdapter().getView(2, list.getAdapter().getView(3, null, list), list);
		assertEquals(android.view.View.VISIBLE, recycled.findViewById(R.id.qtext).getVisibility());
		// Removing the added row restores the three real notices before paging.
		center.datalist.removeLast();
		// A page the server turns down is asked for again; a scroll while it loads or after the
		// last page asks for none. An empty page changes the one footer; it is not added again.
		String key = expire();
		AppHost.scrollToEnd(list, 4);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "登录已经失效，请重新登录".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		pre.edit().putString("accesskey", key).commit();
		int calls = backend.log.size();
		AppHost.scrollToEnd(list, 4);
		AppHost.scrollToEnd(list, 4);
		// The footer's text changes when page 2 comes back empty.
		AppHost.waitFor(() -> "已经没有更多了！".equals(text(list.getRootView(), R.id.textView1)));
		// A scroll after the last page must ask for nothing; the sleep gives any such request time
		// to show in the log.
		AppHost.scrollToEnd(list, 4);
		Thread.sleep(300);
		// One footer means the empty page changed the existing footer rather than adding another.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(1, backend.log.size() - calls);
		assertTrue(backend.log.get(calls).contains("&page=2&"));
		// The footer row opens nothing.
		list.performItemClick(null, 3, 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		// The vote notice opens the post, the reply opens SendComment in replay mode with theirs
		// as aid, and the comment opens SendComment on mine.
		list.performItemClick(null, 0, 0);
		assertEquals(ViewInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 0);
		Intent replay = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals("replay", replay.getStringExtra("showtype"));
		assertEquals(theirs, new JSONObject(replay.getStringExtra("info")).getInt("aid"));
		list.performItemClick(null, 2, 0);
		Intent comment = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(SendComment.class.getName(), comment.getComponent().getClassName());
		assertEquals(mine, new JSONObject(comment.getStringExtra("info")).getInt("_id"));
		// Each SendComment start triggers a reload; both must end before tearDown stops the
		// backend.
		Thread.sleep(300); // the two reloads end before the backend stops
		AppHost.waitFor(() -> center.findViewById(R.id.progressbarview).getVisibility() == android.view.View.GONE);
	}

	@Test
	public void noticeCenterReloadsOnlyNewNoticesFromPageTwo() throws Exception {
		// 21 comments fill a first page of 20, leaving the 21st for page 2.
		for (int i = 0; i < 21; i++) {
			AppHost.call(backend, "/user/addcomment.api?accesskey=" + other, "id=" + mine + "&content=" + "第" + i + "条评论");
		}
		final MoreNoticeCenter center = Robolectric.buildActivity(MoreNoticeCenter.class).setup().get();
		ListView list = center.findViewById(R.id.notice_list);
		AppHost.waitFor(() -> center.datalist.size() == 20);
		AppHost.scrollToEnd(list, 21);
		AppHost.waitFor(() -> center.datalist.size() == 21);
		// Opening a comment to answer reloads the notices since the last visit only.
		list.performItemClick(null, 0, 0);
		AppHost.waitFor(() -> center.findViewById(R.id.progressbarview).getVisibility() == android.view.View.GONE);
		assertEquals(21, center.datalist.size());
	}

	@Test
	public void favouritesListPagesAndOpenPosts() throws Exception {
		// Two favourites are added; mine, added last, is expected as row 0.
		AppHost.call(backend, "/user/addfav.api?accesskey=" + me + "&aid=" + theirs, null);
		AppHost.call(backend, "/user/addfav.api?accesskey=" + me + "&aid=" + mine, null);
		final MyFavorite fav = Robolectric.buildActivity(MyFavorite.class).setup().get();
		final ListView list = fav.findViewById(R.id.fav_list);
		AppHost.waitFor(() -> fav.datalist.size() == 2);
		assertEquals(mine, fav.datalist.get(0).getInt("_id"));
		AppHost.scrollToEnd(list, 3);
		// With only two favourites, the scroll ends at the footer's end-of-data text.
		AppHost.waitFor(() -> "没有更多数据了~".equals(text(list.getRootView(), R.id.textView1)));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(theirs, new JSONObject(view.getStringExtra("iteminfo")).getInt("_id"));
	}

	@Test
	public void favouritesAskForAFailedPageAgain() throws Exception {
		AppHost.call(backend, "/user/addfav.api?accesskey=" + me + "&aid=" + theirs, null);
		final MyFavorite fav = Robolectric.buildActivity(MyFavorite.class).setup().get();
		ListView list = fav.findViewById(R.id.fav_list);
		AppHost.waitFor(() -> fav.datalist.size() == 1);
		// A stopped backend makes page 2 fail with the request_error toast.
		backend.stop();
		AppHost.scrollToEnd(list, 2);
		AppHost.waitFor(() -> app.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast()));
		// The restarted backend does not know the stored key, so the retry is refused. Its first
		// logged request must still be page 2, which shows that the failed page was not counted as
		// loaded.
		backend = AppHost.again(backend);
		AppHost.scrollToEnd(list, 2);
		AppHost.waitFor(() -> "登录已经失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.log.get(0).contains("&page=2"));
	}
}
