/*
 * Stand-in for the Getui push SDK (com.igexin.slavesdk.MessageManager). The push service is not
 * rebuilt: initialize only logs. The SDK's broadcasts to GexinSdkMsgReceiver are sent by the host
 * (a test) instead.
 */
package com.igexin.slavesdk;

import android.content.Context;
import android.util.Log;

public class MessageManager {
	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		Log.d("MessageManager", "initialize " + context.getPackageName());
	}
}
