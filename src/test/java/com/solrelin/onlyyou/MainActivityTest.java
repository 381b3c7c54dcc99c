/*
 * Covers MainActivity with a signed-in device: the nav buttons switch the ViewPager pages and swap
 * their own backgrounds, and two presses of back lead to an exit dialog that finishes the activity
 * and starts CheckNotice. It also checks how the fromtype and from extras of the start intent open
 * the notice center or the More page.
 */
package com.solrelin.onlyyou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.solrelin.onlyyou.service.CheckNotice;

import backend.Backend;

/** Job 2: the five tabs, the double-back exit and the notification extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start(new Properties());
		AppHost.signIn(backend, "我");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private int chosen(MainActivity main, int id) {
		// Returns the resource the button's background came from; the chosen button uses the bg2
		// drawable and the others use bg1.
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void navButtonsSwitchPagesAndBackTwiceExits() throws Exception {
		final MainActivity main = AppHost.main(new Intent(app, MainActivity.class));
		ViewPager pager = main.findViewById(R.id.vPager);
		assertEquals(R.drawable.nav_hot_bg2, chosen(main, R.id.bt_hot));
		main.findViewById(R.id.bt_weixin).performClick();
		// bt_weixin selects page 2, and the previous button goes back to bg1.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.nav_weixin_bg2, chosen(main, R.id.bt_weixin));
		assertEquals(R.drawable.nav_hot_bg1, chosen(main, R.id.bt_hot));

		// The first back press shows a tip and the second opens the exit dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.confirm_exit_tips), ShadowToast.getTextOfLatestToast());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_comfirm), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> main.isFinishing());
		// Leaving through the dialog starts CheckNotice.
		assertEquals(CheckNotice.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void extrasOpenTheNoticeCenterOrTheMorePage() throws Exception {
		MainActivity main = AppHost.main(new Intent(app, MainActivity.class).putExtra("fromtype", "morenotice").putExtra("from", ""));
		assertEquals(MoreNoticeCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// fromtype morenotice starts MoreNoticeCenter and leaves the pager on page 0.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());

		main = AppHost.main(new Intent(app, MainActivity.class).putExtra("from", "notification").putExtra("fromtype", "upgrade"));
		// from notification opens page 4, More, and triggers a /checkversion request.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals(R.drawable.nav_more_bg2, chosen(main, R.id.bt_more));
		AppHost.waitFor(() -> backend.log.toString().contains("/checkversion?"));

		// Either key alone is enough.
		main = AppHost.main(new Intent(app, MainActivity.class).putExtra("fromtype", "morenotice"));
		assertEquals(MoreNoticeCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main = AppHost.main(new Intent(app, MainActivity.class).putExtra("from", "notification"));
		assertEquals(4, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
	}
}
