package com.solrelin.onlyyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start (not part of the test suite): runs the replacement backend on 127.0.0.1 and the app in
 * its host, Robolectric. StartMain is launched as the launcher does, signs in and opens MainActivity;
 * the home tab's visible text is printed and its picture saved as target/start.png.
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Backend backend = AppHost.start(System.getProperties());
		String other = AppHost.device(backend, "another-phone", "小明");
		AppHost.post(backend, other, "蜂鸟是唯一能够向后飞行的鸟类。");
		AppHost.post(backend, other, "香蕉在植物学上属于浆果，而草莓不是。");

		AppHost.install();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartMain.class);
		final StartMain start = Robolectric.buildActivity(StartMain.class, launch).setup().get();
		AppHost.waitFor(() -> start.isFinishing());
		Intent next = shadowOf(start).getNextStartedActivity();
		final MainActivity main = AppHost.main(next);
		AppHost.waitFor(() -> ((Home) AppHost.tab(main, 0)).getListView().getCount() > 2);
		View decor = main.getWindow().getDecorView();
		print(decor);
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved as target/start.png");
		backend.stop();
	}

	private static void print(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
