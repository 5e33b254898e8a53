package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that receives broadcasts from the {@link SetRingtoneService}.
 * @see Audio138213#onStart()
 */
public class Audio138213$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio138213 activity;
	
	public Audio138213$SetRingtoneReceiver(Audio138213 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions registered in onStart arrive here and are ignored; the activity field is
		// kept but not used.
		String action = intent.getAction();
		if ("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		} else if ("com.fenviren.juzamma.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do.
		}
	}
};
