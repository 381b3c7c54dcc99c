/*
 * Tests a post's detail screen, SendComment and MoreFeedback against a backend seeded in setUp.
 * The user "me" is signed in, "other" posts one entry, and a third device comments on it once; the
 * first /list entry as seen by me becomes post. The detail test opens ViewInfo with that post and
 * uses the popup menu behind next_bt, read through reflection, to vote twice and to start
 * SendComment. It then requires one reload request after RESULT_OK. The SendComment tests cover a
 * successful send, its input rules and its server errors; the feedback test covers the minimum
 * length.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Properties;

import org.json.JSONArray;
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
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Jobs 14, 15 and 16: a post's detail, sending a comment and the feedback. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Backend backend;
	/**
	 * These are the accesskeys of the signed-in device and of the posting device.
	 */
	private String me, other;
	/**
	 * The first /list entry as seen by me; its _id is the id used for comments.
	 */
	private JSONObject post;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		me = AppHost.signIn(backend, "我");
		other = AppHost.device(backend, "other", "小明");
		int id = AppHost.post(backend, other, "企鹅的膝盖藏在羽毛里面。");
		// The comment comes from a third device, so the detail shows a comment by a user other
		// than the poster.
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + AppHost.device(backend, "third", "小红"), "id=" + id + "&content=" + "第一次听说");
		// Reading the post back from /list gives the JSON shape the screens receive as extras.
		post = AppHost.call(backend, "/list?accesskey=" + me, null).getJSONArray("data").getJSONObject(0);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * The popup must be showing after next_bt is clicked and dismissed after any of its buttons is
	 * clicked.
	 */
	private void menu(ViewInfo info, int button) {
		info.findViewById(R.id.next_bt).performClick();
		PopupWindow menu = ReflectionHelpers.getField(info, "menuWindow");
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(button).performClick();
		assertFalse(menu.isShowing());
	}

	@Test
	public void detailShowsCommentsVotesOnceAndReloads() throws Exception {
		final ViewInfo info = Robolectric.buildActivity(ViewInfo.class, new Intent().putExtra("iteminfo", post.toString())).setup().get();
		final ListView list = info.findViewById(R.id.comment_list);
		// Row 0 is the post itself and row 1 is its one comment.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("企鹅的膝盖藏在羽毛里面。", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.content)).getText().toString());
		// A comment row shows the commenter's nickname, then 说：, then the content.
		assertEquals("小红说：第一次听说", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.comment_content)).getText().toString());

		// Voting with btn_check_digo raises row 0's count to 1 and the server's unknowcount to 1.
		menu(info, R.id.btn_check_digo);
		AppHost.waitFor(() -> "1".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.digbt)).getText().toString()));
		assertEquals(1, AppHost.call(backend, "/list?accesskey=" + me, null).getJSONArray("data").getJSONObject(0).getInt("unknowcount"));
		menu(info, R.id.btn_check_shit);
		// A second vote on the same post, of the other kind, is refused with the check_error
		// toast.
		assertEquals(app.getString(R.string.check_error), ShadowToast.getTextOfLatestToast());

		// Clicking a comment row opens the commenter's home, with their profile in userinfo.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals("小红", new JSONObject(shadowOf(app).getNextStartedActivity().getStringExtra("userinfo")).getString("nickname"));
		menu(info, R.id.btn_sendcomment);
		Intent send = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(SendComment.class.getName(), send.getComponent().getClassName());
		// The comment is added directly, in place of what SendComment would send, so the reload
		// finds a third row.
		AppHost.call(backend, "/user/addcomment.api?accesskey=" + me, "id=" + post.getInt("_id") + "&content=" + "我也是");
		// The log size is taken before the result arrives, so only requests caused by the reload
		// are counted.
		int calls = backend.log.size();
		shadowOf(info).receiveResult(send, Activity.RESULT_OK, null);
		// Scrolling while the reload is in flight must not start another request; the log
		// difference of 1 checks this.
		AppHost.scrollToEnd(list, 1); // while the comments reload
		AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(1, backend.log.size() - calls);
	}

	/**
	 * Opens SendComment in info mode with the serialized post, types the text and taps send once.
	 */
	private SendComment send(JSONObject info, String text) {
		SendComment send = Robolectric.buildActivity(SendComment.class,
				new Intent().putExtra("showtype", "info").putExtra("info", info.toString())).setup().get();
		((EditText) send.findViewById(R.id.comment_content)).setText(text);
		send.findViewById(R.id.sendcomment_bt).performClick();
		return send;
	}

	private String tips(SendComment send) {
		return ((TextView) send.findViewById(R.id.comment_tips)).getText().toString();
	}

	@Test
	public void sendCommentStoresItAndReturnsOk() throws Exception {
		final SendComment send = send(post, "长见识了");
		// A second tap while the first send is in flight adds nothing; the server ends with
		// exactly two comments.
		send.findViewById(R.id.sendcomment_bt).performClick(); // a second tap while it is sent
		AppHost.waitFor(() -> send.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		JSONArray comments = AppHost.call(backend, "/list/comment.api?accesskey=" + me + "&id=" + post.getInt("_id"), null).getJSONArray("data");
		assertEquals(2, comments.length());
		// Comments come back in order: index 0 is the one from setUp and index 1 is the new one.
		assertEquals("长见识了", comments.getJSONObject(1).getString("content"));
	}

	@Test
	public void sendCommentRulesAndErrors() throws Exception {
		// Without an info extra, the screen shows an error toast and finishes at once.
		SendComment none = Robolectric.buildActivity(SendComment.class, new Intent().putExtra("showtype", "info")).setup().get();
		assertEquals("参数错误~", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
		// A one-character comment is rejected with a tip.
		assertEquals("你输入有效的评论内容~", tips(send(post, "好")));
		// A copy of the post with _id 999, which the server lacks, yields the server's error in
		// the tips while the screen stays open.
		final SendComment gone = send(new JSONObject(post.toString()).put("_id", 999), "这条已经没有了");
		AppHost.waitFor(() -> "发生错误：信息不存在".equals(tips(gone)));
		assertFalse(gone.isFinishing());

		android.content.SharedPreferences pre = app.getSharedPreferences(KnowOrNot.STORE_NAME, 0);
		// Blanking the stored nickname makes sending stop at a dialog asking for one.
		pre.edit().putString("uinfo", new JSONObject(pre.getString("uinfo", "")).put("nickname", "").toString()).commit();
		send(post, "没有昵称的评论");
		assertEquals("请先设置一个昵称后再发布~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void feedbackNeedsMoreThanFiveCharacters() throws Exception {
		MoreFeedback feedback = Robolectric.buildActivity(MoreFeedback.class).setup().get();
		EditText content = feedback.findViewById(R.id.sendcontent);
		// Four characters are rejected with a toast; the eight-character text below is accepted.
		content.setText("很好用啊");
		feedback.findViewById(R.id.next_bt).performClick();
		assertEquals("请给我们提一些具有建设性意义的意见~", ShadowToast.getTextOfLatestToast());
		content.setText("希望能多一些分类");
		feedback.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> "谢谢你的意见，我们会认真考虑的~".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// backend.feedback collects each received content; its toString shows exactly one entry.
		assertEquals("[希望能多一些分类]", backend.feedback.toString());
	}
}
