/*
 * Closes the getting-track-info dialog on the Audio138202 screen and shows a long toast saying the
 * track info could not be fetched.
 */
package com.fenviren.juzamma;

import android.widget.Toast;

final class ShowTrackInfoErrorTaskCopy
    implements Runnable
{

    final Audio138202 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ShowTrackInfoErrorTaskCopy(Audio138202 audio)
    {
        activity = audio;
    }
}
