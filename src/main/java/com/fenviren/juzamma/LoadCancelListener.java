/*
 * When the dialog it is attached to is cancelled, stops the running track info loader, clears the
 * loader and pending item on the screen and removes the getting-track-info dialog; with no loader
 * it does nothing.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class LoadCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio138202 activity;

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if(activity.trackInfoLoader != null)
        {
            // true lets the task's thread be interrupted.
            activity.trackInfoLoader.cancel(true);
            Audio138202.clearTrackInfoLoader(activity);
            Audio138202.clearPendingTrackItem(activity);
            activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        }
    }

    LoadCancelListener(Audio138202 audio)
    {
        activity = audio;
    }
}
