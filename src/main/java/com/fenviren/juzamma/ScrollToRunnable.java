package com.fenviren.juzamma;

import android.widget.ScrollView;

/**
 * Runnable to restore scroll position in track info view.
 */
final class ScrollToRunnable implements Runnable {
    final Audio138200 audio;
    final ScrollView scrollView;

    ScrollToRunnable(Audio138200 activity, ScrollView view) {
        this.audio = activity;
        this.scrollView = view;
    }

    /**
     * trackInfoScrollY is read at run time, not at construction. The horizontal offset is always
     * 0.
     */
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
