/*
 * Tests the profile screen MoreUinfo against a fresh backend. setUp signs in and adds city and sex
 * to the stored uinfo JSON before building the screen, so the screen shows them when it is
 * created. The save test edits the fields, presses save, and checks the stored uinfo and the
 * server's own userinfo, then repeats with no stored profile. The avatar test walks the pick-image
 * flow: it writes an image where the pick intent asks, feeds back RESULT_OK, and requires the
 * served face URL to return the same bytes. An empty file must then be refused with the server's
 * message.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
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

/** Job 10: the profile screen, its save and the avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class MoreUinfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the preferences in which the app keeps uinfo and accesskey; mode 0 is private.
	 */
	private final SharedPreferences pre = app.getSharedPreferences(KnowOrNot.STORE_NAME, 0);
	private Backend backend;
	/**
	 * The accesskey returned by signIn, used to query the backend directly.
	 */
	private String key;
	private MoreUinfo screen;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		key = AppHost.signIn(backend, "我");
		// This must run before the screen is built, since the screen fills its fields from uinfo;
		// sex 女 is expected to check the sexw button.
		pre.edit().putString("uinfo", new JSONObject(pre.getString("uinfo", "")).put("city", "北京").put("sex", "女").toString()).commit();
		screen = Robolectric.buildActivity(MoreUinfo.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * The value is re-read on every call, so waitFor sees what the screen writes after the server
	 * replies.
	 */
	private JSONObject uinfo() throws Exception {
		return new JSONObject(pre.getString("uinfo", ""));
	}

	@Test
	public void showsTheProfileAndSavesIt() throws Exception {
		EditText nickname = screen.findViewById(R.id.nickname);
		assertEquals("我", nickname.getText().toString());
		assertEquals("北京", ((EditText) screen.findViewById(R.id.city)).getText().toString());
		assertTrue(((RadioButton) screen.findViewById(R.id.sexw)).isChecked());
		nickname.setText("新名字");
		((RadioButton) screen.findViewById(R.id.sexm)).setChecked(true);
		// Saving writes uinfo only after the request, hence the wait; sex is then stored as 男 from
		// the sexm button.
		screen.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> "新名字".equals(uinfo().getString("nickname")));
		assertEquals("男", uinfo().getString("sex"));
		assertEquals("资料保存成功~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The profile is read back from the server by its stored _id. City was set only locally in
		// setUp, so the server holding it shows that the save sends every field.
		JSONObject server = AppHost.call(backend, "/user/userinfo.api?accesskey=" + key + "&uid=" + uinfo().getInt("_id"), null);
		assertEquals("新名字", server.getJSONObject("data").getString("nickname"));
		assertEquals("北京", server.getJSONObject("data").getString("city"));

		// Without a stored profile, the screen still saves one.
		pre.edit().remove("uinfo").commit();
		// uinfo was just removed, so this screen starts without a stored profile.
		MoreUinfo empty = Robolectric.buildActivity(MoreUinfo.class).setup().get();
		((EditText) empty.findViewById(R.id.nickname)).setText("重新来过");
		empty.findViewById(R.id.next_bt).performClick();
		// The fallback is an empty JSON object, so polling does not fail to parse before the save
		// lands.
		AppHost.waitFor(() -> "重新来过".equals(new JSONObject(pre.getString("uinfo", "{}")).optString("nickname")));
	}

	@Test
	public void aPickedImageIsUploadedAsTheFace() throws Exception {
		screen.findViewById(R.id.user_face).performClick();
		// Item 0 of the avatar dialog is expected to start a gallery pick for result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The gallery app writes the cropped image where the intent asks and answers RESULT_OK.
		File image = new File(((Uri) pick.getParcelableExtra("output")).getPath());
		// The app's launcher icon serves as a real PNG; the path is relative to the project
		// directory.
		byte[] bytes = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
		Files.write(image.toPath(), bytes);
		// The result carries an empty Intent, because the screen reads the image from the output
		// file, not from the result data.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		AppHost.waitFor(() -> uinfo().getString("face").length() > 0);
		byte[] served = new byte[bytes.length];
		// readFully needs exactly bytes.length bytes from the served URL and throws EOFException
		// if fewer arrive.
		new DataInputStream(new URL(uinfo().getString("face")).openStream()).readFully(served);
		assertArrayEquals(bytes, served);
		assertTrue(backend.log.toString().contains("/user/upface.api?"));

		// An upload the server turns down shows its message and no success.
		int toasts = ShadowToast.shownToastCount();
		// An empty image file is expected to be refused by the server.
		Files.write(image.toPath(), new byte[0]);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		// String.valueOf keeps polling safe while the latest dialog has no message yet.
		AppHost.waitFor(() -> "没有收到头像".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// An unchanged toast count shows that no success toast followed the refused upload.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
