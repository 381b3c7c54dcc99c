/*
 * Checks the More tab of MainActivity, reached through AppHost after a Backend is started with the
 * test's settings and a user signs in. Each item is clicked, and the Intent the application starts
 * next is compared. The latest.* settings must be filled in before more() runs, because
 * AppHost.start reads them then; with them set, the version check shows a new-version dialog. Its
 * positive button then either downloads the served file and starts an install, or, with external
 * storage removed, opens the backend's download address in a browser. tearDown stops the backend
 * that more() creates, so every test calls more().
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 8 and 9: the More tab and the version check with its update. */
@RunWith(RobolectricTestRunner.class)
public class MoreSetingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays empty unless a test sets latest.* keys before calling more(), which passes it to
	 * AppHost.start.
	 */
	private final Properties settings = new Properties();
	/**
	 * Assigned only in more(); tearDown calls stop on it, so a test that never calls more() would
	 * fail there.
	 */
	private Backend backend;

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Returns tab index 4 of the built MainActivity, cast to MoreSeting, after signing in under
	 * the given nickname.
	 */
	private MoreSeting more() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		return AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 4);
	}

	/**
	 * getNextStartedActivity takes the started intent off the application shadow's queue, so each
	 * call reads the intent started by this click.
	 */
	private Intent open(MoreSeting more, int item) {
		more.findViewById(item).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void itemsOpenTheirScreens() throws Exception {
		MoreSeting more = more();
		assertEquals(MoreUinfo.class.getName(), open(more, R.id.more_uinfo).getComponent().getClassName());
		// The user-home item passes the signed-in profile as JSON in the userinfo extra; its
		// nickname must match the one given to signIn.
		Intent home = open(more, R.id.more_myhome);
		assertEquals(UserView.class.getName(), home.getComponent().getClassName());
		assertEquals("我", new JSONObject(home.getStringExtra("userinfo")).getString("nickname"));
		assertEquals(MoreNoticeCenter.class.getName(), open(more, R.id.more_noticecenter).getComponent().getClassName());
		assertEquals(MyFavorite.class.getName(), open(more, R.id.myfav).getComponent().getClassName());
		// This item is only clicked; no started intent is checked for it.
		more.findViewById(R.id.good_soft).performClick();
		assertEquals(MoreFeedback.class.getName(), open(more, R.id.more_feedback).getComponent().getClassName());
		assertEquals(AllSetting.class.getName(), open(more, R.id.more_seting).getComponent().getClassName());
		// The rating item opens a market URI for the app's package rather than one of its
		// activities, so the data string is compared instead of a class name.
		assertEquals("market://details?id=com.solrelin.onlyyou", open(more, R.id.qiupingjia).getDataString());
		// No latest.* settings are given here, and the check is expected to end in the
		// this_is_newversion toast.
		more.findViewById(R.id.more_check_version).performClick();
		AppHost.waitFor(() -> app.getString(R.string.this_is_newversion).equals(ShadowToast.getTextOfLatestToast()));
		// The backend's request log proves that the check was sent with its key, pass and
		// accesskey parameters.
		assertTrue(backend.log.toString().contains("/checkversion?key=android&pass=YOUR_API_PASS&accesskey="));
	}

	private AlertDialog newVersion(MoreSeting more) throws Exception {
		more.findViewById(R.id.more_check_version).performClick();
		// The dialog appears only after the backend answers, so the latest dialog is polled until
		// its message starts with the new-version prefix.
		AppHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message joins latest.versionCode 99, latest.versionName 2.0 and latest.des on
		// separate lines after the heading.
		assertEquals("发现新版本\n版本号：99\n版本名称：2.0\n更新说明：修正了一些问题", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		// The file holds 5000 bytes counting 0 to 255 and wrapping (i = 256 casts to 0), so a
		// truncated or shifted download fails the byte comparison.
		File apk = File.createTempFile("update", ".apk");
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(apk.toPath(), bytes);
		settings.setProperty("latest.versionCode", "99");
		settings.setProperty("latest.versionName", "2.0");
		settings.setProperty("latest.des", "修正了一些问题");
		// The backend serves this file as the update.
		settings.setProperty("latest.file", apk.getPath());
		// With mounted external storage, the app downloads the file itself rather than handing off
		// to a browser.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MoreSeting more = more();
		newVersion(more).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The screen finishing marks the end of the download; only then is the install intent
		// read.
		AppHost.waitFor(() -> more.isFinishing());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path points at the saved copy, which must equal the source
		// bytes and is deleted afterwards.
		File saved = new File(install.getData().getPath());
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		saved.delete();
	}

	@Test
	public void withoutAnSdCardTheBrowserDownloads() throws Exception {
		settings.setProperty("latest.versionCode", "99");
		settings.setProperty("latest.versionName", "2.0");
		settings.setProperty("latest.des", "修正了一些问题");
		// No latest.file is set, and with storage removed the app is expected to start a VIEW
		// intent for the backend's /download address.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MoreSeting more = more();
		newVersion(more).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition holds at once; the browser intent is read right after this returns.
		AppHost.waitFor(() -> true);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(backend.base() + "/download", browser.getDataString());
	}
}
