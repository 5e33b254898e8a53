/*
 * When the dialog is cancelled while an Audio138213 load task exists, cancels that task with
 * interruption, forgets the pending track-info item and removes dialog 3. With no task it does
 * nothing.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio138213 owner;
    
    CancelLoadListener(Audio138213 activity) {
        this.owner = activity;
    }
    
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.loadTask != null) {
            this.owner.loadTask.cancel(true);
            this.owner.trackInfoItem = null;
            this.owner.removeDialog(3);
        }
    }
}
