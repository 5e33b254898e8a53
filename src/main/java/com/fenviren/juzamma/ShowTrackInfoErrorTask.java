/*
 * Closes dialog 3 on the Audio138204 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.fenviren.juzamma;

import android.widget.Toast;

final class ShowTrackInfoErrorTask
    implements Runnable
{

    final Audio138204 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ShowTrackInfoErrorTask(Audio138204 audio)
    {
        activity = audio;
    }
}
