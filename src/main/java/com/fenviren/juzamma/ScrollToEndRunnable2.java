package com.fenviren.juzamma;

import android.widget.ScrollView;

/**
 * Restores the scroll position of the track info view of Audio138213.
 */
final class ScrollToEndRunnable2 implements Runnable {
    final Audio138213 owner;
    final ScrollView scrollView;

    ScrollToEndRunnable2(Audio138213 activity, ScrollView view) {
        this.owner = activity;
        this.scrollView = view;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
    }
}
