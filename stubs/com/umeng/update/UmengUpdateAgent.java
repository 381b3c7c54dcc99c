/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent). The update service is
 * not rebuilt; the app's own version check (MoreSeting, CheckNotice) does that job.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "update " + context.getClass().getSimpleName());
	}
}
