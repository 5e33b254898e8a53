package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. onReceive leaves every intent unhandled.
 */
public class Audio138199$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio138199 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache service broadcasts are not acted upon
	}
	
}
