package com.fenviren.juzamma;

import android.widget.ScrollView;

final class ScrollToPositionTask2
    implements Runnable
{

    final Audio138213 activity;
    final ScrollView scrollView;

    @Override
    public final void run()
    {
        // Reads trackInfoScrollY when run rather than when created, so the latest saved offset is
        // used. The horizontal offset is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    ScrollToPositionTask2(Audio138213 audio, ScrollView view)
    {
        activity = audio;
        scrollView = view;
    }
}
