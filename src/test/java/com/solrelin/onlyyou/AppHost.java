package com.solrelin.onlyyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** Starts the replacement backend, signs devices in through its API and waits for the app's callbacks. */
public class AppHost {
	public static Backend start(Properties settings) throws Exception {
		Backend backend = new Backend(settings).start();
		System.setProperty("knowornot.api", backend.base());
		return backend;
	}

	/** A new, empty backend where a stopped one was, as when the server comes back. */
	public static Backend again(Backend stopped) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("backend.port", String.valueOf(new URL(stopped.base()).getPort()));
		return start(settings);
	}

	/** What a phone does at install for this target: grants the manifest's permissions. */
	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** MainActivity as the app opens it, and one of its tab pages (0 Home ... 4 More). */
	public static MainActivity main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, int index) {
		return (T) main.getLocalActivityManager().getActivity(String.valueOf(main.views[index]));
	}

	/** Signs a device in through the API; with a nickname it sets one too. Returns its accesskey. */
	public static String device(Backend backend, String device, String nickname) throws Exception {
		String key = call(backend, "/user/appstart.api?uid=" + device + "&drname=phone", null)
				.getJSONObject("data").getString("accesskey");
		if (nickname != null) {
			call(backend, "/user/upuinfo.api?accesskey=" + key, "nickname=" + URLEncoder.encode(nickname, "UTF-8"));
		}
		return key;
	}

	/** Signs this device in and stores the login the way StartMain does. Returns the accesskey. */
	public static String signIn(Backend backend, String nickname) throws Exception {
		device(backend, "this-device", nickname);
		JSONObject data = call(backend, "/user/appstart.api?uid=this-device&drname=phone", null).getJSONObject("data");
		RuntimeEnvironment.getApplication().getSharedPreferences(KnowOrNot.STORE_NAME, Context.MODE_PRIVATE).edit()
				.putString("accesskey", data.getString("accesskey")).putString("uinfo", data.getString("uinfo"))
				.putLong("savetime", System.currentTimeMillis() / 1000).commit();
		return data.getString("accesskey");
	}

	/** Posts a text as the device with that accesskey and returns the new post's id. */
	public static int post(Backend backend, String key, String content) throws Exception {
		return call(backend, "/create?accesskey=" + key, "content=" + URLEncoder.encode(content, "UTF-8"))
				.getJSONObject("data").getInt("_id");
	}

	/** One API call as another client would make it: GET, or a form POST when form is given. */
	public static JSONObject call(Backend backend, String api, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(backend.base() + api).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			body.write(b);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** What a list's scroll listener hears when a scroll stops with its first rows rows in view. */
	public static void scrollToEnd(ListView list, int rows) {
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, 0, rows, rows);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until the check tab shows this text. */
	public static Check shows(final Check check, final String text) throws Exception {
		waitFor(() -> text.equals(((TextView) check.findViewById(R.id.know_content)).getText().toString()));
		return check;
	}

	/** Runs the main looper, where the app's ajax callbacks land, as time goes by until done holds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
