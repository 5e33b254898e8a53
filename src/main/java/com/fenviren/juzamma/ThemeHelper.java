/*
 * Provides a no-op applyTheme hook: it takes the activity and returns at once, changing nothing.
 */
package com.fenviren.juzamma;

import android.app.Activity;

/**
 * Applies the screen's theme once its content is set. The app's one theme is the manifest's,
 * already in place, so there is nothing to apply (see ActivityIntents.getThemeIndex).
 */
final class ThemeHelper {
	private ThemeHelper() {
	}

	static void applyTheme(Activity activity) {
	}
}
