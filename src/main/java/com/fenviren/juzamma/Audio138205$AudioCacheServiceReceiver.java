/*
 * Broadcast receiver that keeps a reference to the activity but takes no action on any intent it
 * receives.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138205$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio138205 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
