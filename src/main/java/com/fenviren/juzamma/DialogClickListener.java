/*
 * Clears showingTrackInfo on the screen when any button of the attached dialog is pressed; which
 * button is not checked.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Audio138202 activity;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }

    DialogClickListener(Audio138202 audio)
    {
        activity = audio;
    }
}
