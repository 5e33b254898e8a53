/*
 * Each run flips Audio138204's current-time view between shown and hidden, so reposting it makes
 * the time blink.
 */
package com.fenviren.juzamma;

import android.view.View;

final class BlinkRunnableAlt2 implements Runnable {
	final Audio138204 activity;

	BlinkRunnableAlt2(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			// With no time view nothing happens and blinkVisible keeps its value until a view
			// exists.
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
