/*
 * Removes dialog 3 from an Audio138213 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.fenviren.juzamma;

import android.widget.Toast;

final class TrackFailedRunnable implements Runnable {
    final Audio138213 owner;
    
    TrackFailedRunnable(Audio138213 activity) {
        this.owner = activity;
    }
    
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
