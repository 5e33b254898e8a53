/*
 * Clears the owner's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked, whatever the which value.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class DismissOnClick implements DialogInterface.OnClickListener {
    final Audio138213 owner;
    
    DismissOnClick(Audio138213 audio) {
        this.owner = audio;
    }
    
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.showingTrackInfo = false;
    }
}
