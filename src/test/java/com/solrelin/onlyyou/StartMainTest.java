/*
 * Tests StartMain's start-up and sign-in. setUp installs the app through AppHost and starts an
 * empty backend, and launch builds StartMain and waits until it finishes. Four cases are checked.
 * A device id leads to sign-in, stored uid, savetime and accesskey, and MainActivity. A cached key
 * saved 43000 seconds ago skips the request. A device with every id empty gets a server error
 * toast and no next screen. A stopped backend gives a network toast but still opens MainActivity.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 1: start and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartMainTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pre = app.getSharedPreferences(KnowOrNot.STORE_NAME, 0);
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		backend = AppHost.start(new Properties());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Every start path ends with StartMain finishing, so callers read its next started activity
	 * only after that.
	 */
	private StartMain launch() throws Exception {
		final StartMain start = Robolectric.buildActivity(StartMain.class).setup().get();
		AppHost.waitFor(() -> start.isFinishing());
		return start;
	}

	@Test
	public void signsInStoresTheLoginAndOpensHome() throws Exception {
		// The telephony device id is expected to become the uid in the stored profile.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		StartMain start = launch();
		assertEquals("当前版本：1.0", ((TextView) start.findViewById(R.id.thisversion)).getText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertEquals("860000000000001", new JSONObject(pre.getString("uinfo", "")).getString("uid"));
		// savetime is stored in seconds, matching the currentTimeMillis / 1000 value written in
		// the next test.
		assertTrue(pre.getLong("savetime", 0) > 0);
		String key = pre.getString("accesskey", "");
		// The stored key must be accepted by the backend, which answers error 0.
		assertEquals(0, AppHost.call(backend, "/user/notice.api?accesskey=" + key, null).getInt("error"));
	}

	@Test
	public void aFreshKeySkipsTheRequest() throws Exception {
		// A key saved 43000 seconds (about 11.9 hours) ago counts as fresh here, so the app goes
		// straight to MainActivity.
		pre.edit().putString("accesskey", "cached").putLong("savetime", System.currentTimeMillis() / 1000 - 43000).commit();
		StartMain start = launch();
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// An empty log shows that no request at all reached the backend.
		assertTrue(backend.log.isEmpty());
		assertEquals("cached", pre.getString("accesskey", ""));
	}

	@Test
	public void aServerErrorClosesTheApp() throws Exception {
		// A device with no id at all: the server refuses it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
		// Device id, Wi-Fi MAC address, ANDROID_ID and SIM serial are all emptied, so no
		// identifier is left to send.
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("");
		StartMain start = launch();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发生错误："));
		// No next activity means the app closes instead of opening home, and no key is stored.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals("", pre.getString("accesskey", ""));
	}

	@Test
	public void noServerStillOpensHome() throws Exception {
		// Stopping the backend before launch makes the sign-in request fail to connect.
		backend.stop();
		StartMain start = launch();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络不通"));
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
