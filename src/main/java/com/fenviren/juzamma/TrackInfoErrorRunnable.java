package com.fenviren.juzamma;

import android.widget.Toast;

/**
 * Runnable to show track info error.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio138200 audio;

    TrackInfoErrorRunnable(Audio138200 activity) {
        this.audio = activity;
    }

    /**
     * Closes the progress dialog and shows a long toast. The fields stay unchanged.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
