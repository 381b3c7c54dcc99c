/*
 * Covers the check tab, page 1 of MainActivity, against a backend seeded by another device with
 * three posts, the newest of which already has one unknowcount vote. The tab shows those posts
 * newest first; each vote is sent to the backend and moves on to the next post. The tests read the
 * effects back through /list, getfav and the app's preferences.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Job 5: the check tab. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Backend backend;
	private String other;
	/**
	 * Post ids in creation order; ids[2] is the newest, so the tab shows it first.
	 */
	private int[] ids = new int[3];

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		other = AppHost.device(backend, "other", "小明");
		for (int i = 0; i < 3; i++) {
			ids[i] = AppHost.post(backend, other, "待审核的第" + i + "条你不知道的事。");
		}
		// Gives the first post shown a count of 1, which its button and all_count display.
		AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + ids[2] + "&settype=unknowcount");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Check check(final String shows) throws Exception {
		// Opens a fresh MainActivity and waits until its check tab shows the given text.
		return AppHost.shows(AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 1), shows);
	}

	private JSONObject post(String key, int id) throws Exception {
		// /list sorted by _id descending puts the newest post at index 0; with consecutive ids {7,
		// 8, 9}, id 9 maps to index 0 and id 7 to index 2.
		return AppHost.call(backend, "/list?accesskey=" + key + "&order=_id&asc=-1", null).getJSONArray("data").getJSONObject(2 - (id - ids[0]));
	}

	@Test
	public void votesSendTheCountAndMoveOn() throws Exception {
		String me = AppHost.signIn(backend, "我");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		final Check check = AppHost.shows(AppHost.tab(main.get(), 1), "待审核的第2条你不知道的事。");
		Button unknow = check.findViewById(R.id.bt_unknow);
		assertEquals("顶(1)", unknow.getText().toString());
		assertEquals("1", ((TextView) check.findViewById(R.id.all_count)).getText().toString());
		unknow.performClick();
		AppHost.shows(check, "待审核的第1条你不知道的事。");
		// Two votes: the one from setUp and the one just sent.
		assertEquals(2, post(me, ids[2]).getInt("unknowcount"));
		// Back from the background, as a phone's host restarts the tab page, each post shows once.
		main.pause().stop();
		ReflectionHelpers.callInstanceMethod(check, "onRestart");
		main.restart().resume();
		AppHost.waitFor(() -> check.datalist.size() == 2);
		AppHost.shows(check, "待审核的第1条你不知道的事。");
		check.findViewById(R.id.bt_dust).performClick();
		AppHost.waitFor(() -> post(me, ids[1]).getInt("dust") == 1);
		AppHost.shows(check, "待审核的第0条你不知道的事。");

		// A new start skips the two judged posts.
		check("待审核的第0条你不知道的事。").findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> AppHost.call(backend, "/user/getfav.api?accesskey=" + me, null).getJSONArray("data").length() == 1);
		// The last post was shown before the end message.
		check.findViewById(R.id.bt_know).performClick();
		AppHost.shows(check, "暂时没有更多内容了，请等待更新~");
	}

	@Test
	public void aNicknameIsRequired() throws Exception {
		// Signed in without a nickname, voting is refused locally with a dialog, and the backend
		// gets no check.api request.
		AppHost.signIn(backend, null);
		Check check = check("待审核的第2条你不知道的事。");
		check.findViewById(R.id.bt_know).performClick();
		assertEquals(app.getString(R.string.create_must_nickname), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(backend.log.toString().contains("/user/check.api?key=android"));
	}

	@Test
	public void killAsksFirstAndStopsAtThreeADay() throws Exception {
		final String me = AppHost.signIn(backend, "我");
		Check check = check("待审核的第2条你不知道的事。");
		check.findViewById(R.id.re_bt).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.kill_confirm), shadowOf(confirm).getMessage().toString());
		// The neutral button is the one that confirms the kill here.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.waitFor(() -> post(me, ids[2]).getInt("dust") == 1);
		// A kill marks the post as dust and raises the day's count in kill_act.
		AppHost.waitFor(() -> app.getSharedPreferences("kill_act", 0).getInt("killcount", 0) == 1);

		// With three kills already counted, the button shows kill_over instead of a confirmation.
		app.getSharedPreferences("kill_act", 0).edit().putInt("killcount", 3).commit();
		check.findViewById(R.id.re_bt).performClick();
		assertEquals(app.getString(R.string.kill_over), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
