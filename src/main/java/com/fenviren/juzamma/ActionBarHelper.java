/*
 * Works out once whether the action bar shows home-as-up and caches that answer, so later calls
 * ignore their arguments.
 */
package com.fenviren.juzamma;

import android.app.Activity;

public final class ActionBarHelper {
	private boolean upEnabled;
	private boolean upChecked;

	public final boolean shouldUseHomeAsUp(Activity activity, String upValue) {
		boolean result;
		if (this.upChecked) {
			result = this.upEnabled;
		} else {
			// Up is off only when upValue is "none" and the activity has no parent intent.
			this.upEnabled = !("none".equals(upValue) && ActivityIntents.getParentIntent(activity) == null);
			this.upChecked = true;
			result = this.upEnabled;
		}
		return result;
	}
}
