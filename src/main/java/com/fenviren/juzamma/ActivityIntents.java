/*
 * Gives every screen the same fixed answers about its look and navigation: theme index 0, the app
 * name from resources, the launcher as parent for Up, and one handler for the Up and About items.
 * Screens call these methods directly, and no state is kept between calls.
 */
package com.fenviren.juzamma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What every audio screen asks of its surroundings: its theme, the app's name, its action bar and
 * the options items all screens share (Up and About).
 */
final class ActivityIntents {
	/**
	 * The app has one theme, the manifest's, so every screen gets index 0.
	 */
	static final int DEFAULT_THEME_INDEX = 0;

	private ActivityIntents() {
	}

	/**
	 * Ignores context and always returns DEFAULT_THEME_INDEX, so applyTheme always receives 0.
	 */
	static int getThemeIndex(Context context) {
		return DEFAULT_THEME_INDEX;
	}

	/**
	 * The name the screens put in their fallback share text.
	 */
	static String getAppName(Context context, int themeIndex) {
		// themeIndex is not used, so every theme gets the same name.
		return context.getString(R.string.app_name);
	}

	/**
	 * The parent that Up returns to: the launcher.
	 */
	static Intent getParentIntent(Activity activity) {
		return new Intent(activity, Launcher.class);
	}

	static void setupActionBar(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Theme 0 is the manifest's theme, which the window already wears: there is nothing to change.
	 */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
		applyActionBarTheme(actionBar, themeIndex);
	}

	/**
	 * Takes no action for any index, so applyTheme leaves the action bar as it was.
	 */
	static void applyActionBarTheme(ActionBar actionBar, int themeIndex) {
	}

	/**
	 * Up goes back to the parent, clearing the screens above it; About shows dialog 0, which each
	 * screen builds with AboutDialogs. Other items are left to the caller.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent parent = getParentIntent(activity);
			// With CLEAR_TOP, a launcher already in the task is brought forward and the screens
			// above it are finished, instead of a second launcher being stacked on top. finish()
			// then ends this screen as well.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(parent);
			activity.finish();
			return true;
		case R.id.about:
			// showDialog(0) reaches the screen's onCreateDialog with id 0.
			activity.showDialog(0);
			return true;
		default:
			// Returning false tells the caller that the item is still its own to handle.
			return false;
		}
	}
}
