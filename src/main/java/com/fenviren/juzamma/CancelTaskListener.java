/*
 * When the progress dialog is cancelled, it interrupts the running track info task, clears
 * trackInfoItem and removes that dialog. If no task exists, nothing changes.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Listener that cancels track info task when user dismisses progress dialog.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio138199 audio;

    CancelTaskListener(Audio138199 activity) {
        this.audio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoItem = null;
            this.audio.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
        }
    }
}
