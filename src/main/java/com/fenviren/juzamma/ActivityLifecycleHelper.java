/*
 * Receives each screen's lifecycle calls at fixed points (create with its content layout, start,
 * restart, resume, pause, stop, destroy and back press) and does nothing with them, so calling
 * them in any order has no effect.
 */
package com.fenviren.juzamma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle points each screen reports, with the content layout it hands over on create.
 * Only the analytics stand-in (AnalyticsHelper) would listen, and it sends nothing, so there is
 * nothing to pass on.
 */
final class ActivityLifecycleHelper {
	private ActivityLifecycleHelper() {
	}

	static void notifyCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void notifyStart(Activity activity) {
	}

	static void notifyRestart() {
	}

	static void notifyResume(Activity activity) {
	}

	static void notifyPause(Activity activity) {
	}

	static void notifyStop(Activity activity) {
	}

	static void notifyDestroy(Activity activity) {
	}

	static void notifyBackPressed(Activity activity) {
	}
}
