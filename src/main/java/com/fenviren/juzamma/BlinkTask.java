package com.fenviren.juzamma;

/**
 * Each run flips the elapsed time view between visible and invisible (4). The view keeps its
 * layout space while hidden.
 */
final class BlinkTask
    implements Runnable
{

    final Audio138210 activity;

    @Override
    public final void run()
    {
        byte visible = 0;
        // Does nothing while the view is absent, so the stored flag stops toggling too.
        if(activity.timeCurrentView != null)
        {
            byte visibility;
            if(activity.timeCurrentVisible)
                visibility = visible;
            else
                visibility = 4;
            activity.timeCurrentView.setVisibility(visibility);
            boolean nextVisible;
            if(!activity.timeCurrentVisible)
                nextVisible = true;
            else
                nextVisible = false;
            activity.timeCurrentVisible = nextVisible;
        }
    }

    BlinkTask(Audio138210 audio)
    {
        activity = audio;
    }
}
