/*
 * Checks the settings screen against the "Push" preferences. Unticking push and pressing done
 * stores syspush 0 and sysnotice 1 and finishes the screen. A second screen starts from those
 * stored values, and a change followed by back leaves them untouched.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllSettingTest {
	@Test
	public void doneSavesTheBoxesAndBackDiscardsThem() {
		AllSetting screen = Robolectric.buildActivity(AllSetting.class).setup().get();
		CheckBox push = screen.findViewById(R.id.openpush);
		assertTrue(push.isChecked());
		push.performClick();
		screen.findViewById(R.id.next_bt).performClick();
		// Runs 200 ms of posted main-looper work so that the save and the finish have happened
		// before the preferences are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		SharedPreferences pref = screen.getSharedPreferences("Push", 0);
		// Defaults are chosen opposite to the expected values, so a key that was never written
		// fails the assertion.
		assertEquals(0, pref.getInt("syspush", 1));
		assertEquals(1, pref.getInt("sysnotice", 0));
		assertTrue(screen.isFinishing());

		AllSetting again = Robolectric.buildActivity(AllSetting.class).setup().get();
		CheckBox notice = again.findViewById(R.id.opennotice);
		assertTrue(!((CheckBox) again.findViewById(R.id.openpush)).isChecked());
		notice.performClick();
		again.findViewById(R.id.re_bt).performClick();
		// Still 1 after the notice box was toggled, because re_bt discards the change.
		assertEquals(1, pref.getInt("sysnotice", 0));
		assertTrue(again.isFinishing());
	}
}
