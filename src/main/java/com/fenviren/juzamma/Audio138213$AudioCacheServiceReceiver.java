package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the {@link AudioCacheService}.
 */
public class Audio138213$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio138213 activity;
	
	/**
	 * Every broadcast is ignored, and the activity field is never assigned in this class.
	 */
	@Override 
    public void onReceive(Context context, Intent intent) { 
    	// No action is taken.
    }
}
