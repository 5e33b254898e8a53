package com.fenviren.juzamma;

import android.view.View;

/**
 * Each run flips the elapsed time view between visible and invisible. The view keeps its
 * layout space while hidden.
 */
final class BlinkTask
    implements Runnable
{

    final Audio138202 activity;

    @Override
    public final void run()
    {
        // Does nothing while the view is absent, so the stored flag stops toggling too.
        if(activity.timeCurrent != null)
        {
            if(activity.blinkVisible)
                activity.timeCurrent.setVisibility(View.VISIBLE);
            else
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

    BlinkTask(Audio138202 audio)
    {
        activity = audio;
    }
}
