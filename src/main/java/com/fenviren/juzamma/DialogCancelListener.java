/*
 * Clears showingTrackInfo on the screen when the dialog this listener is attached to is cancelled,
 * such as by the back key.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio138202 activity;

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }

    DialogCancelListener(Audio138202 audio)
    {
        activity = audio;
    }
}
