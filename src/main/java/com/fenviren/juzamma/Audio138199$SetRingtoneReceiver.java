package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the ringtone service's broadcasts
public class Audio138199$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio138199 activity;
    
    /**
     * Registered by the activity in onStart and unregistered in onStop, so its lifetime follows
     * the activity's.
     */
    public Audio138199$SetRingtoneReceiver(Audio138199 activity)
    {
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Neither the "ringtone set" nor the error broadcast is acted upon
	}
	
}
