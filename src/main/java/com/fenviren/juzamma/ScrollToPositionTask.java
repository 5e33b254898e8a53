/*
 * Scrolls the given ScrollView to Audio138205's saved trackInfoScrollY with x at 0, reading the
 * offset when run, not when built.
 */
package com.fenviren.juzamma;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	final Audio138205 activity;
	final ScrollView scrollView;

	ScrollToPositionTask(Audio138205 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
