package com.fenviren.juzamma;

/**
 * Each run flips the elapsed time view between visible and invisible (4). The view keeps its
 * layout space while hidden.
 */
final class BlinkTask
    implements Runnable
{

    final Audio138202 activity;

    @Override
    public final void run()
    {
        byte visible = 0;
        // Does nothing while the view is absent, so the stored flag stops toggling too.
        if(activity.timeCurrent != null)
        {
            byte visibility;
            if(activity.pendingStart)
                visibility = visible;
            else
                visibility = 4;
            activity.timeCurrent.setVisibility(visibility);
            boolean nextVisible;
            if(!activity.pendingStart)
                nextVisible = true;
            else
                nextVisible = false;
            activity.pendingStart = nextVisible;
        }
    }

    BlinkTask(Audio138202 audio)
    {
        activity = audio;
    }
}
