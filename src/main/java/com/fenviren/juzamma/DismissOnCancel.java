/*
 * Clears the owner's showingTrackInfo flag when the dialog it is attached to is cancelled, such as
 * by the back key.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class DismissOnCancel implements DialogInterface.OnCancelListener {
    final Audio138213 owner;
    
    DismissOnCancel(Audio138213 audio) {
        this.owner = audio;
    }
    
    public final void onCancel(DialogInterface dialog) {
        this.owner.showingTrackInfo = false;
    }
}
