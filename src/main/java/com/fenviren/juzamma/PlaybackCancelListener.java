/*
 * Clears showingTrackInfo when the attached dialog is cancelled, for example by the back key; the
 * dialog itself is not used.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancel listener that clears the track info flag.
 */
final class PlaybackCancelListener implements DialogInterface.OnCancelListener {
    final Audio138199 audio;

    PlaybackCancelListener(Audio138199 activity) {
        this.audio = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
