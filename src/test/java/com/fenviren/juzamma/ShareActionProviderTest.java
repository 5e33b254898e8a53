/*
 * Checks the share item of a screen's options menu. setUp clears IntentChooserModel's static
 * registry so no share history carries over, then registers two activities that accept plain-text
 * SEND. createMenu builds a native MenuBuilder behind ActionBarSherlock's wrapper and attaches a
 * ShareActionProvider with a history file name and a share intent. open performs the item's
 * action, which fills its submenu of targets. choose taps one target and returns the activity that
 * was started. The second test checks the target order the history produces, both live and after
 * the registry is cleared.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.SubMenu;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.MenuBuilder;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The share item as a screen's options menu holds it (a native menu under ActionBarSherlock's
 * wrapper): tapping it opens the submenu of targets, tapping a target shares.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
	private static final String TEXT = "Now playing: Track one";
	/**
	 * The item id of the share entry in the menu.
	 */
	private static final int SHARE = 1;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		restart();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		// Each name is a flattened component; each gets an activity with the SEND filter, so
		// resolution lists exactly two targets.
		for (String name : new String[] {"org.example.notes/.Send", "org.example.mail/.Compose"}) {
			ComponentName target = ComponentName.unflattenFromString(name);
			packages.addActivityIfNotPresent(target);
			packages.addIntentFilterForActivity(target, send);
		}
	}

	/** The models live as long as the app: forgetting them is what a restart does to them. */
	private static void restart() throws Exception {
		// The private static map is cleared in place. A later getInstance then builds a fresh
		// model, which has to read its history file again.
		Field registries = IntentChooserModel.class.getDeclaredField("sRegistries");
		registries.setAccessible(true);
		((Map<?, ?>) registries.get(null)).clear();
	}

	/** Builds the options menu as a screen's onCreateOptionsMenu does. */
	private MenuBuilder createMenu() {
		MenuBuilder nativeMenu = new MenuBuilder(activity);
		// The item is added through the wrapper, so the provider goes to the wrapped native item.
		MenuItem item = new MenuWrapper(nativeMenu).add(0, SHARE, 0, "Share");
		item.setActionProvider(new ShareActionProvider(activity));
		ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
		provider.setShareHistoryFileName("share_history.xml");
		provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, TEXT));
		return nativeMenu;
	}

	private static SubMenu open(MenuBuilder menu) {
		// Performing the share item fills its submenu with targets, and the submenu is read back
		// afterwards.
		menu.performIdentifierAction(SHARE, 0);
		return menu.findItem(SHARE).getSubMenu();
	}

	private Intent choose(MenuBuilder menu, int position) {
		SubMenu targets = open(menu);
		// The tap must be handled, and the activity it started is taken from the shadow.
		assertTrue(targets.performIdentifierAction(targets.getItem(position).getItemId(), 0));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void listsBothTargetsAndStartsTheChosenOneWithTheShareText() {
		MenuBuilder menu = createMenu();
		SubMenu targets = open(menu);
		assertEquals(2, targets.size());
		for (int i = 0; i < 2; i++) {
			Intent started = choose(menu, i);
			assertEquals(Intent.ACTION_SEND, started.getAction());
			assertEquals(TEXT, started.getStringExtra(Intent.EXTRA_TEXT));
			// Each target's title must be the label of the activity its started intent resolves
			// to.
			assertEquals(targets.getItem(i).getTitle().toString(),
					activity.getPackageManager().resolveActivity(started, 0).loadLabel(activity.getPackageManager()).toString());
		}
	}

	@Test
	public void targetChosenTwiceComesFirstAlsoAfterARestart() throws Exception {
		MenuBuilder menu = createMenu();
		choose(menu, 0);
		// Once each, the target chosen first stays first; twice, the other one comes first.
		CharSequence title = open(menu).getItem(1).getTitle();
		ComponentName chosen = choose(menu, 1).getComponent();
		assertEquals(title, open(menu).getItem(1).getTitle());
		// A second choice of the same target outweighs the other's single choice, so its title
		// moves to the first position.
		assertEquals(chosen, choose(menu, 1).getComponent());
		assertEquals(title, open(menu).getItem(0).getTitle());

		restart();
		menu = createMenu();
		final boolean[] read = {false};
		// onChanged fires when the new model's data changes, which here means its history has been
		// read back.
		IntentChooserModel.getInstance(activity, "share_history.xml").registerObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				read[0] = true;
			}
		});
		// Waits at most 500 times 10 ms, idling the main looper so the model's posted update can
		// land.
		for (int i = 0; i < 500 && !read[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The order survives: the target chosen twice is first, and choosing it starts the same
		// component.
		assertEquals(title, open(menu).getItem(0).getTitle());
		assertEquals(chosen, choose(menu, 0).getComponent());
	}
}
