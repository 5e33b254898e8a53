/*
 * Restores the given ScrollView to Audio138204's trackInfoScrollY, x fixed at 0; the value is read
 * at run time, not construction.
 */
package com.fenviren.juzamma;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
	final Audio138204 activity;
	final ScrollView scrollView;

	ScrollToRunnable2(Audio138204 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		int y = activity.trackInfoScrollY;
		this.scrollView.scrollTo(0, y);
	}
}
