/*
 * Stand-in for the QuMi offer wall (com.newqm.sdkoffer.QuMiOfConnect), an ad service that is not
 * rebuilt: connecting only logs, and showOffers tells the user that no offers are available.
 */
package com.newqm.sdkoffer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class QuMiOfConnect {
	private static QuMiOfConnect instance;

	public static void ConnectQuMi(Context context) {
		Log.d("QuMiOfConnect", "connect " + context.getPackageName());
		instance = new QuMiOfConnect();
	}

	public static QuMiOfConnect getQumiConnectInstance() {
		return instance;
	}

	public void showOffers(Context context) {
		Toast.makeText(context, "offer wall stand-in: no offers", Toast.LENGTH_SHORT).show();
	}
}
