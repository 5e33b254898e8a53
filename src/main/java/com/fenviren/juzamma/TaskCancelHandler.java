/*
 * When the progress dialog is cancelled, it interrupts the running track info task, clears
 * pendingTrackItem and removes that dialog. If no task exists, nothing changes.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancel handler for track info task.
 */
final class TaskCancelHandler implements DialogInterface.OnCancelListener {
    final Audio138200 audio;

    TaskCancelHandler(Audio138200 activity) {
        this.audio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.pendingTrackItem = null;
            this.audio.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
