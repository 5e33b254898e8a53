/*
 * Any button click on the attached dialog clears showingTrackInfo, whichever button was pressed;
 * the dialog itself is not touched.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Click handler for dialogs.
 */
final class DialogClickHandler implements DialogInterface.OnClickListener {
    final Audio138200 audio;

    DialogClickHandler(Audio138200 activity) {
        this.audio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
