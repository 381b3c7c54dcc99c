/*
 * Covers the home tab, page 0 of MainActivity. The backend holds twelve posts by another device,
 * one of them with a vote, and the feed asks /list for them sorted by unknowcount, ten rows per
 * page. The tests drive paging with simulated scrolls, refresh through home_subtitle and fall back
 * to the cached HomeData list when requests fail. They then check the long-press menu's seven
 * options by their effects on the backend, the clipboard, toasts and started activities.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.time.Duration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 3 and 4: the home feed and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Backend backend;
	private String other;
	/**
	 * The fifth post, the only one with a vote, so it sorts first in the feed.
	 */
	private int top;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		other = AppHost.device(backend, "other", "小明");
		for (int i = 1; i <= 12; i++) {
			int id = AppHost.post(backend, other, "第" + i + "条：一件你不知道的事情。");
			if (i == 5) {
				top = id;
				AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + id + "&settype=unknowcount");
			}
		}
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Home home(int rows) throws Exception {
		final Home home = AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 0);
		// Waits until the adapter holds the expected number of rows, so the first page has
		// arrived.
		AppHost.waitFor(() -> home.adapter.getCount() == rows);
		return home;
	}

	/** The pages the home feed asked /list for, in order. */
	private String pages() {
		StringBuilder pages = new StringBuilder();
		for (String call : backend.log.toArray(new String[0])) {
			if (call.startsWith("/list?") && call.contains("order=unknowcount")) {
				// Keeps only the page number, so "/list?...&page=2&..." adds "2 " to the result.
				pages.append(call.replaceAll(".*&page=(\\d+).*", "$1 "));
			}
		}
		return pages.toString().trim();
	}

	@Test
	public void feedPagesByUnknowcountAndOpensPostsAndAuthors() throws Exception {
		AppHost.signIn(backend, "我");
		final Home home = home(10);
		ListView list = home.getListView();
		assertEquals(top, home.adapter.getItem(0).getInt("_id"));
		// Posts without votes follow the voted one newest first, so post 12 comes second.
		assertEquals("第12条：一件你不知道的事情。", home.adapter.getItem(1).getString("content"));
		AppHost.scrollToEnd(list, list.getCount());
		// While page 2 is still loading, this second scroll must not request page 2 again.
		AppHost.scrollToEnd(list, list.getCount()); // a second scroll state change while page 2 is still loading
		AppHost.waitFor(() -> home.adapter.getCount() == 12);
		AppHost.scrollToEnd(list, list.getCount());
		// Page 3 is the request that marks the last page, since all twelve rows are already in.
		AppHost.waitFor(() -> home.islastpage);
		AppHost.scrollToEnd(list, list.getCount());
		// After the last page a further scroll requests nothing, so the log stays at "1 2 3".
		AppHost.waitFor(() -> true);
		assertEquals("1 2 3", pages());

		int newest = AppHost.post(backend, other, "新发布的一条你不知道的事情。");
		AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + newest + "&settype=unknowcount");
		// Two votes put the new post above the one with a single vote.
		AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + newest + "&settype=unknowcount");
		home.findViewById(R.id.home_subtitle).performClick();
		AppHost.waitFor(() -> home.adapter.getItem(0).getInt("_id") == newest);
		// A refresh replaces the list with page 1 instead of adding to it.
		assertEquals(10, home.adapter.getCount());
		// After a refresh, paging starts again from page 1.
		AppHost.scrollToEnd(list, list.getCount());
		AppHost.waitFor(() -> home.adapter.getCount() == 13);
		// Thirteen posts now: page 1 has ten and page 2 the other three.
		assertEquals("1 2 3 1 2", pages());

		// List position 1 opens the newest post, adapter item 0, so the list has one row ahead of
		// the adapter's items.
		list.performItemClick(null, 1, 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewInfo.class.getName(), view.getComponent().getClassName());
		assertEquals(newest, new JSONObject(view.getStringExtra("iteminfo")).getInt("_id"));
		// The avatar in a row opens the author's page with the author's data.
		home.adapter.getView(0, null, list).findViewById(R.id.userface).performClick();
		Intent user = shadowOf(app).getNextStartedActivity();
		assertEquals(UserView.class.getName(), user.getComponent().getClassName());
		assertEquals("小明", new JSONObject(user.getStringExtra("userinfo")).getString("nickname"));
	}

	@Test
	public void errorMinus10LogsOutAndReturnsToStart() throws Exception {
		// An accesskey the backend does not know, stored with a current savetime.
		app.getSharedPreferences(KnowOrNot.STORE_NAME, 0).edit().putString("accesskey", "expired")
				.putLong("savetime", System.currentTimeMillis() / 1000).commit();
		final Home home = AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 0);
		AppHost.waitFor(() -> home.isFinishing());
		// The backend's -10 error clears the stored accesskey, finishes the tab and sends the user
		// back to StartMain.
		assertEquals("", app.getSharedPreferences(KnowOrNot.STORE_NAME, 0).getString("accesskey", ""));
		assertEquals(StartMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noNetworkShowsTheCachedList() throws Exception {
		AppHost.signIn(backend, "我");
		// The second cached post has no uinfo; getView must still build a row for it.
		JSONArray cached = new JSONArray().put(new JSONObject().put("_id", 1).put("content", "缓存里的一条")
				.put("uinfo", new JSONObject().put("nickname", "小明"))).put(new JSONObject().put("_id", 2).put("content", "没有作者的一条"));
		app.getSharedPreferences("HomeData", 0).edit().putString("ldata", cached.toString()).commit();
		// With the backend down, the feed falls back to the cached list and shows a network toast.
		backend.stop();
		final Home home = home(2);
		assertEquals("缓存里的一条", home.adapter.getItem(0).getString("content"));
		assertEquals("网络不通，请连接网络再重试~", ShadowToast.getTextOfLatestToast());
		assertNotNull(home.adapter.getView(1, null, home.getListView()));

		// Failing again, a refresh keeps the list as it is, and a failed next page is asked for again.
		final int toasts = ShadowToast.shownToastCount();
		home.findViewById(R.id.home_subtitle).performClick();
		AppHost.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
		AppHost.scrollToEnd(home.getListView(), 3);
		AppHost.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals(2, home.adapter.getCount());
		// A new, empty backend on the same port; its log starts empty, so pages only sees the
		// requests made from now on.
		backend = AppHost.again(backend);
		AppHost.signIn(backend, "我");
		AppHost.scrollToEnd(home.getListView(), 3);
		// The failed page 2 is requested again; on the empty backend it comes back with nothing
		// and marks the last page.
		AppHost.waitFor(() -> home.islastpage);
		assertEquals("2", pages());
	}

	private void menu(Home home, int which) throws Exception {
		ListView list = home.getListView();
		// Long-presses list position 1, which is adapter item 0, the voted post, then picks an
		// option from the dialog that appears.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
	}

	@Test
	public void longPressMenuActsOnThePost() throws Exception {
		String me = AppHost.signIn(backend, "我");
		Home home = home(10);
		// A long press by touch shows the menu and is consumed, so the post does not open as well.
		ListView list = home.getListView();
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the press for twice the long-press timeout before lifting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// No activity started means the long press consumed the touch and no item click followed.
		assertNull(shadowOf(app).getNextStartedActivity());
		menu(home, 4);
		AppHost.waitFor(() -> "表态成功~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, AppHost.call(backend, "/user/userinfo.api?accesskey=" + me + "&uid="
				+ home.adapter.getItem(0).getJSONObject("uinfo").getInt("_id"), null).getJSONObject("data").getInt("unknowcount"));
		menu(home, 5);
		// A second vote right after is refused with check_error, shown at once without waiting for
		// the backend.
		assertEquals(app.getString(R.string.check_error), ShadowToast.getTextOfLatestToast());

		menu(home, 0);
		AppHost.waitFor(() -> "收藏成功~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(top, AppHost.call(backend, "/user/getfav.api?accesskey=" + me, null).getJSONArray("data")
				.getJSONObject(0).getInt("_id"));
		menu(home, 2);
		// The copied text begins with the post's content.
		assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString()
				.startsWith(home.adapter.getItem(0).getString("content")));
		menu(home, 1);
		assertEquals(UserView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu(home, 3);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		menu(home, 6);
		Intent comment = shadowOf(app).getNextStartedActivity();
		assertEquals(SendComment.class.getName(), comment.getComponent().getClassName());
		// The comment screen opens with showtype info.
		assertEquals("info", comment.getStringExtra("showtype"));
	}
}
