/*
 * Filters the two SetRingtoneService result actions, RINGTONE_SET and ERROR, and takes no action
 * on either of them or on anything else it receives.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast listener for SetRingtoneService
public class Audio138200$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio138200 activity;
	
	public Audio138200$SetRingtoneReceiver(Audio138200 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.fenviren.juzamma.SetRingtoneService.ERROR".equals(action)) {
		}
	}		
}
