/*
 * Turns connectivity-related broadcasts into start or stop calls on the publish service through
 * KnowOrNot. Airplane-mode changes follow the active network state. Screen-off and battery-changed
 * stop the service. Any other action starts it when a network is connected and stops it otherwise.
 */
package com.solrelin.onlyyou.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrelin.onlyyou.KnowOrNot;

public class BootReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, and every branch treats that as
        // disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        String act = intent.getAction();
        KnowOrNot kn = new KnowOrNot(context);
        
        if (act.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            if(info != null && info.isConnected()){
            	kn.startPubishService(context);
            }else{
            	kn.stopPubishService(context);
            }
        }else{
        	if(act.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) || act.equals(Intent.ACTION_SCREEN_OFF) || act.equals(Intent.ACTION_BATTERY_CHANGED)){
            	kn.stopPubishService(context);
        	}else if(info != null && info.isConnected()){
            	kn.startPubishService(context);
        	}else{
            	kn.stopPubishService(context);
        	}
        }
	}
}
