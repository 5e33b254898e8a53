/*
 * Receives broadcasts and returns from onReceive without acting on any of them.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138200$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio138200 activity;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
	}		
}
