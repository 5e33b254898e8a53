/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity. It reads and
 * compares the action but changes no state for either one.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138204$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio138204 activity;
    
    public Audio138204$SetRingtoneReceiver(final Audio138204 activity) {
        this.activity = activity;
    }
    
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!"com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.fenviren.juzamma.SetRingtoneService.ERROR".equals(action);
        }
    }
}
