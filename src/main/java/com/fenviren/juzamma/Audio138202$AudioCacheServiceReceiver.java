/*
 * Broadcast receiver with an activity field whose onReceive does no work for any intent.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138202$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio138202 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
