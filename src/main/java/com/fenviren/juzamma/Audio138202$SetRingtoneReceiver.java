/*
 * Receives ringtone service results for an Audio138202 activity; both the ringtone-set and error
 * branches are empty, so these broadcasts change nothing.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138202$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio138202 activity;

	public Audio138202$SetRingtoneReceiver(Audio138202 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.fenviren.juzamma.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
