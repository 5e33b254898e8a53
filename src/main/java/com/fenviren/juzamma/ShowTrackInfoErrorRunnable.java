package com.fenviren.juzamma;

import android.widget.Toast;

/**
 * Runnable to show error message when track info loading fails.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio138199 audio;

    ShowTrackInfoErrorRunnable(Audio138199 activity) {
        this.audio = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast. No track info field changes.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
