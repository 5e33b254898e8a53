/*
 * Scrolls the given track info ScrollView to the activity's saved trackInfoScrollY with x at zero;
 * the value is read when the runnable runs, not when it is created.
 */
package com.fenviren.juzamma;

import android.widget.ScrollView;

/**
 * Runnable to restore scroll position in track info view.
 */
final class ScrollToPositionRunnable implements Runnable {
    final Audio138199 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio138199 activity, ScrollView view) {
        this.audio = activity;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
