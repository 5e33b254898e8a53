/*
 * Gives each screen test the same setting. Before every test, it starts the stub server and makes
 * every media player source report one minute. It maps descriptor-based sources to the one name
 * "bundled" and lets the subclass register tags. It then binds the cache and audio services
 * through HostServices and opens the screen from the launcher, as a user would. The helpers read
 * the screen's rows, views, menus and dialogs, or tap them. Each tap ends by idling, so that
 * started services and posted main-looper work have run before anything is checked. Two tests run
 * for every subclass: turning the device during a track info lookup, and coming back after the
 * service has moved to the next track.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: the screen started from the launcher, its services bound and
 * started as the host would, and a user's taps on it. Each test names its screen, its media tags
 * and the field a track info lookup runs under.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends ListActivity> {
	/**
	 * These fields are package-visible so subclasses can read them. controller and screen are
	 * replaced when the activity is recreated.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screen class: its position in Launcher.SCREENS picks the launcher row, and its simple
	 * name filters the manager's broadcasts.
	 */
	private final Class<T> type;
	AudioService service;
	ActivityController<T> controller;
	T screen;

	ScreenTestBase(Class<T> type) {
		this.type = type;
	}

	/** Registers what the host holds for the screen's tracks (their media tags) before it starts. */
	abstract void tag();

	/** The item whose track info is being looked up, null when no lookup runs. */
	abstract Object lookingUp();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Every source reports a duration of 60000 ms and no preparation delay, so a track ends
		// after sixty seconds of idled looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Every descriptor-based source is named "bundled", so tags registered under that one name
		// apply to any bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// Tags go in before the services and the screen exist, so every retriever created later
		// already sees them.
		tag();
		HostServices.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// The audio service gets the START action, and its bound instance is kept so tests can ask
		// what it plays.
		service = HostServices.bind(AudioService.class, new Intent("com.fenviren.juzamma.audio.action.START", null, app, AudioService.class));
		start();
	}

	static void tag(String source, int key, String value) {
		// Tags are keyed by the DataSource built from the string, so the string must match the
		// source the code hands the retriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key, value);
	}

	/** Starts the launcher, taps the screen's entry and starts what that started. */
	void start() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf(launcher.getListView()).performItemClick(Arrays.asList(Launcher.SCREENS).indexOf(type));
		// The screen is built from the intent the launcher actually started, and setup takes it
		// through create, start and resume.
		controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		// Runs the services the screen started while it was coming up.
		HostServices.runStarted();
	}

	/**
	 * Runs started services both before and after advancing the main looper, so work queued by
	 * either side gets its turn.
	 */
	void idle(int seconds) throws Exception {
		HostServices.runStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		HostServices.runStarted();
	}

	List<String> rows() {
		List<String> titles = new ArrayList<>();
		// Each adapter item is cast to AudioItem; an adapter holding anything else fails here.
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) titles.add(((AudioItem) screen.getListAdapter().getItem(i)).getTitle());
		return titles;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	int drawable(int id) {
		// Returns the resource id that Robolectric records for the drawable the image view shows.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void play(int row) throws Exception {
		ListView list = screen.getListView();
		// Rows are laid out first, so the click finds a view for the row.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		idle(1);
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		idle(1);
	}

	/** The options menu as the window builds it; select(menu, id) taps an item of it. */
	MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(screen);
		// The menu goes through create and then prepare, as the window does it; prepare gets no
		// view.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	void select(MenuBuilder menu, int id) throws Exception {
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle(1);
	}

	/** The row's context menu as a long-press builds it. */
	ContextMenuBuilder contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The menu info has no target view, and it uses the row as both its position and its id.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	/**
	 * Returns the first item whose group matches; with none it returns null, which then reaches
	 * onContextItemSelected.
	 */
	MenuItem contextItem(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/** Long-presses the row, taps the group's item and waits for a track info lookup to end. */
	void longPress(int row, int group) throws Exception {
		screen.onContextItemSelected(contextItem(contextMenu(row), group));
		lookUpEnds();
	}

	/** Waits until a track info lookup has ended. */
	void lookUpEnds() throws Exception {
		// Polls at most 200 times at 50 ms, about ten seconds, running the main looper each time
		// so the lookup's result gets delivered. It stops early once nothing is being looked up
		// and does not fail when time runs out.
		for (int i = 0; i < 200 && lookingUp() != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		idle(1);
	}

	String infoText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void turningWhileTheBundledTracksInfoIsLoadingLooksItUpOnceThePlaylistIsBack() throws Exception {
		// Tasks handed to this executor are dropped, so the lookup never finishes before the turn;
		// passing null afterwards restores the default.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { }); // still looking up as the device turns
		screen.onContextItemSelected(contextItem(contextMenu(0), 6));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// recreate builds a new activity, so the screen field must be read again.
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3); // the host shows the open dialog again; Robolectric's activity keeps none
		idle(1);
		lookUpEnds();
		// The dialog must show row 0's title and tags read from the "bundled" source.
		assertEquals(((AudioItem) screen.getListAdapter().getItem(0)).getTitle(), infoText(R.id.title_text));
		assertTrue("tags read", (infoText(R.id.artist_text) + infoText(R.id.album_text)).contains("of bundled"));
	}

	@Test
	public void comingBackAfterTheServiceMovedOnShowsItsTrackAndKeepsItsPlace() throws Exception {
		// The second-to-last row is chosen so that a next track exists after it.
		int row = screen.getListAdapter().getCount() - 2;
		play(row);
		controller.pause().stop();
		// Sixty-one seconds pass the sixty-second duration set in setUp, so the track ends and the
		// service moves on.
		idle(61); // the track ends while the screen is away, and the next one plays
		controller.restart().start().resume();
		idle(1);
		// The service, its playlist index and the screen's title view must all agree on the row
		// after the one played.
		assertEquals(rows().get(row + 1), service.getCurrentItem().getTitle());
		assertTrue("the service keeps its place", service.getPlaylist().isCurrentIndex(row + 1));
		assertEquals(rows().get(row + 1), text(R.id.track_title));
	}

	/** The screen's playlist manager's broadcasts so far, by their last name; forgets them. */
	List<String> managerBroadcasts() {
		List<String> seen = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().contains(type.getSimpleName() + ".PlaylistManager")) seen.add(intent.getAction().replaceAll(".*\\.", ""));
		}
		shadowOf(app).clearBroadcastIntents();
		return seen;
	}
}
