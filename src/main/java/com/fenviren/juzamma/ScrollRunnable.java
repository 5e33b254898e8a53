/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY, read when the runnable runs rather
 * than when it is created.
 */
package com.fenviren.juzamma;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Audio138202 owner;
    final ScrollView view;
    
    ScrollRunnable(Audio138202 audio, ScrollView scrollView) {
        this.owner = audio;
        this.view = scrollView;
    }
    
    public final void run() {
        this.view.scrollTo(0, this.owner.trackInfoScrollY);
    }
}
