package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <code>SetRingtoneReceiver</code> responds to broadcasts from
 * {@link SetRingtoneService}.
 */
public class Audio138205$SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Activity given at construction. onStart registers this receiver for RINGTONE_SET and
         * ERROR, and onStop unregisters it.
         */
        final Audio138205 activity;

    /**
     * Creates a broadcast receiver.
     * @param activity the <code>Audio138205</code> instance receiving intents.
     */
    public Audio138205$SetRingtoneReceiver(Audio138205 activity) {
        super();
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
