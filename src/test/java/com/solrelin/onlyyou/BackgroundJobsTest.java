/*
 * Runs CheckNotice, the connectivity receiver and the push receiver against a fresh backend. It
 * inspects the notification they post under one id and counts API requests from backend.log. Each
 * test sets the default time zone so the service's polling hours include now, and stop restores it
 * and shuts the backend down.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solrelin.onlyyou.service.CheckNotice;

import backend.Backend;

/** Jobs 18-20: the notice service, the boot/network receiver and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Shared with the app under test; preferences written here are the ones the service and
	 * receivers read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved before noon() replaces the default, so stop can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Properties settings = new Properties();
	/**
	 * Stays null in the receiver-only test, which is why stop checks it.
	 */
	private Backend backend;

	@Before
	public void noon() {
		// CheckNotice polls from 07 to 23 h local time only: make it noon here, whatever the hour.
		int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Example: at 15 h UTC the offset is 12 - 15 = -3, giving "GMT-3" and a local hour of 12;
		// at 02 h UTC it is +10, giving "GMT+10".
		TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset >= 0 ? "+" : "") + offset));
	}

	@After
	public void stop() {
		TimeZone.setDefault(zone);
		if (backend != null) {
			backend.stop();
		}
	}

	private Notification posted() {
		// Every notice these components post uses this one id, so a later notification replaces
		// the earlier one.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5981542);
	}

	/**
	 * Counts backend requests to one API path; appending "?" keeps a longer path that begins with
	 * the same text from matching.
	 */
	private int calls(String api) {
		int n = 0;
		// Loops over an array taken from the log rather than over the log itself.
		for (String line : backend.log.toArray(new String[0])) {
			n += line.startsWith(api + "?") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void checkNoticePollsTheNoticesAndPostsOne() throws Exception {
		backend = AppHost.start(settings);
		String me = AppHost.signIn(backend, "我");
		int post = AppHost.post(backend, me, "海豚睡觉的时候只闭一只眼睛。");
		String other = AppHost.device(backend, "other", "别人");
		// A vote on my post by another device gives notice.api something to report.
		AppHost.call(backend, "/user/check.api?accesskey=" + other, "id=" + post + "&settype=unknowcount");

		// Started again while it polls, the service keeps one polling loop.
		Robolectric.buildService(CheckNotice.class).create().startCommand(0, 1).startCommand(0, 2);
		AppHost.waitFor(() -> posted() != null);
		// Leaves time for a second polling loop to reach the backend before the count, so a
		// duplicate loop would show up as 2.
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
		assertEquals(1, calls("/user/notice.api"));
		assertEquals("通知信息", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(posted().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The notification's intent reopens MainActivity with fromtype morenotice, which
		// MainActivityTest shows leads to the notice center.
		assertEquals("morenotice", open.getStringExtra("fromtype"));
	}

	@Test
	public void checkNoticePollsNothingWithNoticesAndPushOff() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		// With both switches at 0 the service must not poll at all.
		app.getSharedPreferences("Push", 0).edit().putInt("sysnotice", 0).putInt("syspush", 0).commit();
		Robolectric.buildService(CheckNotice.class).create().startCommand(0, 1);
		// waitFor with a condition that is already true runs the looper just once, for 10 ms.
		AppHost.waitFor(() -> true);
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
		assertEquals(0, calls("/user/notice.api"));
	}

	@Test
	public void checkNoticeDailyVersionCheckPostsTheUpgrade() throws Exception {
		// A latest versionCode above the app's own makes the daily check find an upgrade.
		settings.setProperty("latest.versionCode", "99");
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		// Puts the last upgrade check two days (2 * 86400 s) in the past, so the daily check is
		// due.
		app.getSharedPreferences("Push", 0).edit().putLong("upgradetime", System.currentTimeMillis() / 1000 - 2 * 86400).commit();
		// A push notice posted before it opens the notice center; the upgrade notice opens the More page.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_APPID").putExtra("action", 10001).putExtra("payload", "check".getBytes("UTF-8")));
		AppHost.waitFor(() -> posted() != null);
		Robolectric.buildService(CheckNotice.class).create().startCommand(0, 1);
		// The service's upgrade notice replaces the push notice under the same id, which is why
		// the ticker text is what the wait checks.
		AppHost.waitFor(() -> posted().tickerText.toString().equals("发现新版本"));
		assertEquals("发现新版本", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("notification", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("from"));
	}

	@Test
	public void bootReceiverStartsAndStopsTheServiceByNetwork() throws Exception {
		// Robolectric reports a connected network by default, so this broadcast should start the
		// service.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> true);
		assertEquals(CheckNotice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// With no active network the same broadcast stops the service and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> true);
		assertEquals(CheckNotice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushReceiverPostsPayloadsAndBindsTheClientIdOnce() throws Exception {
		backend = AppHost.start(settings);
		AppHost.signIn(backend, "我");
		String action = "com.igexin.sdk.action.YOUR_APPID";
		// Action 10001 carries a message payload, which the receiver turns into a notice.
		app.sendBroadcast(new Intent(action).putExtra("action", 10001).putExtra("payload", "check".getBytes("UTF-8")));
		AppHost.waitFor(() -> posted() != null);
		assertEquals("通知信息", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Action 10002 carries a client id; the first one is bound to the signed-in account and
		// bind is set to 1.
		app.sendBroadcast(new Intent(action).putExtra("action", 10002).putExtra("clientid", "cid-1"));
		AppHost.waitFor(() -> app.getSharedPreferences("BindUserCid", 0).getInt("bind", 0) == 1);
		// With bind already 1, this second id must not lead to another bindcid.api request.
		app.sendBroadcast(new Intent(action).putExtra("action", 10002).putExtra("clientid", "cid-2"));
		AppHost.waitFor(() -> true);
		Thread.sleep(300);
		assertEquals(1, calls("/user/bindcid.api"));
		// The single bind request carries the stored accesskey and the first client id.
		assertTrue(backend.log.contains("/user/bindcid.api?key=android&pass=YOUR_API_PASS&accesskey="
				+ app.getSharedPreferences(KnowOrNot.STORE_NAME, 0).getString("accesskey", "") + "&cid=cid-1"));
	}
}
