package com.fenviren.juzamma;

import android.content.DialogInterface;

final class LoadCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Audio138209 activity;

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Does nothing unless a lookup task exists. Otherwise the task is cancelled before dialog
        // 3 is removed.
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            Audio138209.access$5300(activity);
            Audio138209.access$5000(activity);
            activity.removeDialog(3);
        }
    }

    LoadCancelListener(Audio138209 audio)
    {
        activity = audio;
    }
}
