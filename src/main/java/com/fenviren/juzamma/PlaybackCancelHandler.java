/*
 * When the attached dialog is cancelled rather than closed by a button, showingTrackInfo is
 * cleared; the dialog argument is ignored.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancel handler that clears the track info flag.
 */
final class PlaybackCancelHandler implements DialogInterface.OnCancelListener {
    final Audio138200 audio;

    PlaybackCancelHandler(Audio138200 activity) {
        this.audio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
