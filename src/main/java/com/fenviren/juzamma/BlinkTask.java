package com.fenviren.juzamma;

/**
 * Each run flips the elapsed time view between visible and invisible (4). The view keeps its
 * layout space while hidden.
 */
final class BlinkTask
    implements Runnable
{

    final Audio138204 activity;

    @Override
    public final void run()
    {
        byte visible = 0;
        // Does nothing while the view is absent, so the stored flag stops toggling too.
        if(activity.timeCurrentView != null)
        {
            byte visibility;
            if(activity.seekingActive)
                visibility = visible;
            else
                visibility = 4;
            activity.timeCurrentView.setVisibility(visibility);
            boolean nextVisible;
            if(!activity.seekingActive)
                nextVisible = true;
            else
                nextVisible = false;
            activity.seekingActive = nextVisible;
        }
    }

    BlinkTask(Audio138204 audio)
    {
        activity = audio;
    }
}
