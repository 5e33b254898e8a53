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
     * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). The fields stay unchanged.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
