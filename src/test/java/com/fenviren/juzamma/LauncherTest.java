/*
 * Checks the Launcher list activity: one row per entry of Launcher.SCREENS, plus a last row for
 * the store link. Clicking a row starts the matching activity or a view intent. The store link is
 * tried first with its store scheme and falls back to a web address when no activity resolves it.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * setup runs the activity through create, start and resume, so its list is filled.
	 */
	private Launcher start() {
		return Robolectric.buildActivity(Launcher.class).setup().get();
	}

	/**
	 * Clicks the row at the position and returns the activity intent that click started, or null.
	 */
	private Intent choose(Launcher launcher, int position) {
		ListView list = launcher.getListView();
		shadowOf(list).performItemClick(position);
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void listsTheScreensThenTheStoreLinkAndStartsTheChosenScreen() {
		Launcher launcher = start();
		ListView list = launcher.getListView();
		// The one extra row is the store link, placed after the screens.
		assertEquals(Launcher.SCREENS.length + 1, list.getAdapter().getCount());
		for (int i = 0; i < Launcher.SCREENS.length; i++) {
			assertEquals(Launcher.SCREENS[i].getName(), choose(launcher, i).getComponent().getClassName());
		}
		assertEquals("Rate this app", list.getAdapter().getItem(Launcher.SCREENS.length).toString());
	}

	@Test
	public void storeLinkStartsTheStoreIntentBuiltFromTheAppsStorePath() {
		Launcher launcher = start();
		Intent intent = choose(launcher, Launcher.SCREENS.length);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.fenviren.juzamma", intent.getDataString());
	}

	@Test
	public void storeLinkFallsBackToTheWebLinkWhenNoAppTakesTheStoreOne() {
		// With checkActivities on, starting an intent that no activity resolves fails as it would
		// on a device. Only an http view handler is registered, so the store-scheme intent fails
		// and the launcher must fall back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("http");
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName browserActivity = new ComponentName("org.example.browser", "org.example.browser.Browser");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(browserActivity);
		packages.addIntentFilterForActivity(browserActivity, browser);
		Launcher launcher = start();
		Intent intent = choose(launcher, Launcher.SCREENS.length);
		assertEquals("http://play.google.com/store/apps/details?id=com.fenviren.juzamma", intent.getDataString());
	}
}
