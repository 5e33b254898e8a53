/*
 * Clears the activity's showingTrackInfo whenever any button of the attached dialog is clicked,
 * ignoring both the button and the dialog.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Click listener for dialogs (sets showingTrackInfo=false on click).
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    final Audio138199 audio;

    DialogDismissListener(Audio138199 activity) {
        this.audio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
