/*
 * Receives broadcasts for the activity it holds, but its onReceive takes no action for any intent.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138204$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio138204 activity;
    
    public void onReceive(final Context context, final Intent intent) {
    }
}
