package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops the track-info task.
 */
final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio138195 owner;
    
    CancelLoadListener(Audio138195 activity) {
        this.owner = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        // Does nothing if no task exists.
        if (this.owner.trackInfoTask != null) {
            // Passing true allows the running thread to be interrupted.
            this.owner.trackInfoTask.cancel(true);
            Audio138195.cancelTrackInfoLoad(this.owner);
            Audio138195.clearTrackInfo(this.owner);
            this.owner.removeDialog(3);
        }
    }
}
