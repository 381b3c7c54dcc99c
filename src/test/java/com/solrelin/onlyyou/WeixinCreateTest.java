package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 6 and 7: the Weixin and Create tabs. */
@RunWith(RobolectricTestRunner.class)
public class WeixinCreateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Properties settings = new Properties();
	private Backend backend;

	@After
	public void tearDown() {
		backend.stop();
	}

	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void weixinListsTheAccountsAndAddsOne() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		Weixin weixin = AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 2);
		final ListView list = weixin.findViewById(R.id.weixin_list);
		AppHost.waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(3, list.getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("冷知识集", ((TextView) row.findViewById(R.id.name)).getText().toString());
		row.findViewById(R.id.bt_add).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", add.getComponent().getPackageName());
		assertEquals("http://weixin.qq.com/r/lengzhishi", add.getDataString());
	}

	@Test
	public void weixinShowsNotFoundForAnEmptyList() throws Exception {
		File empty = File.createTempFile("weixin", ".json");
		Files.write(empty.toPath(), "[]".getBytes("UTF-8"));
		settings.setProperty("backend.weixin", empty.getPath());
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		final Weixin weixin = AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 2);
		AppHost.waitFor(() -> weixin.getString(R.string.not_find_more).equals(
				((TextView) weixin.findViewById(R.id.weixin_list).getRootView().findViewById(R.id.textView1)).getText().toString()));
	}

	@Test
	public void createPublishesClearsTheBoxAndReloadsCheck() throws Exception {
		backend = AppHost.start(settings);
		String me = AppHost.signIn(backend, "我");
		MainActivity main = AppHost.main(new Intent(app, MainActivity.class));
		Create create = AppHost.tab(main, 3);
		final Check check = AppHost.tab(main, 1);
		AppHost.shows(check, "暂时没有更多内容了，请等待更新~");
		EditText box = create.findViewById(R.id.create_box);
		box.setText("分享内容章鱼有三颗心脏和蓝色的血液。");
		create.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> "发布成功，等待大家审核~".equals(dialog()));
		assertEquals("", box.getText().toString());
		assertEquals("章鱼有三颗心脏和蓝色的血液。", AppHost.call(backend, "/list?accesskey=" + me, null)
				.getJSONArray("data").getJSONObject(0).getString("content"));
		AppHost.shows(check, "章鱼有三颗心脏和蓝色的血液。");
	}

	@Test
	public void createAsksForTenCharactersAndANicknameAndKeepsADraftWithoutServer() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, null);
		Create create = AppHost.tab(AppHost.main(new Intent(app, MainActivity.class)), 3);
		EditText box = create.findViewById(R.id.create_box);
		box.setText("分享内容太短了来自应用");
		create.findViewById(R.id.next_bt).performClick();
		assertEquals(app.getString(R.string.create_tips), dialog());
		box.setText("一条足够长的你不知道的事情。");
		create.findViewById(R.id.next_bt).performClick();
		assertEquals(app.getString(R.string.create_must_nickname), dialog());
		assertFalse(backend.log.toString().contains("/create?"));

		AppHost.signIn(backend, "我");
		backend.stop();
		create.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> app.getSharedPreferences("CreateData", 0).contains("content"));
		assertEquals("一条足够长的你不知道的事情。", app.getSharedPreferences("CreateData", 0).getString("content", ""));
		assertEquals(app.getString(R.string.on_error), ShadowToast.getTextOfLatestToast().split("\n")[0]);
	}

	@Test
	public void createTakesTextSharedFromAnotherApp() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "冷知识")
				.putExtra(Intent.EXTRA_TEXT, "北极熊的皮肤是黑色的。");
		final Create create = Robolectric.buildActivity(Create.class, share).setup().get();
		assertEquals("冷知识\n北极熊的皮肤是黑色的。", ((EditText) create.findViewById(R.id.create_box)).getText().toString());
		create.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// A share with text and no subject.
		final Create text = Robolectric.buildActivity(Create.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "蜗牛可以睡上整整三年。")).setup().get();
		assertEquals("蜗牛可以睡上整整三年。", ((EditText) text.findViewById(R.id.create_box)).getText().toString());
		text.findViewById(R.id.next_bt).performClick();
		AppHost.waitFor(() -> text.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
	}
}
