/*
 * Repeats an action on the main looper: a runnable runs the action and then posts itself again 500
 * ms later. Stopping removes the pending post, which ends the chain.
 */
package com.fenviren.juzamma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action every half second between startBlinking and stopBlinking; the screens give it
 * a runnable that flips the current-time label, so the time blinks while playback is paused.
 */
final class LoadingIndicator {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	/**
	 * tick reschedules itself only after action.run() returns, so an exception from the action
	 * ends the cycle.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	LoadingIndicator(Runnable action) {
		this.action = action;
	}

	/**
	 * Restarts from the first run if already running.
	 */
	void startBlinking() {
		// Removing first keeps a second start from running two chains at once.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stopBlinking() {
		handler.removeCallbacks(tick);
	}
}
