/*
 * Exercises the per-screen playlist managers, IntentService classes named by a screen id plus
 * _PlaylistManager, through their EXPAND, LOAD, SAVE and CANCEL actions. An EXPAND intent carries
 * string-array ids for files, titles, descriptions and types. The manager reads those arrays,
 * expands the feed entry into the episodes fetched from StubServer, and publishes the result
 * through the class's static current playlist. Each result is read with next, which walks the
 * application's broadcasts in the order they were sent; managers whose feed is moved are built by
 * withFeed.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The managers' actions, sent as the screens send them, with the stub server serving the feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The prefix shared by every manager's extras; the action names carry the screen id, but the
	 * extras do not.
	 */
	private static final String EXTRA = "com.fenviren.juzamma.PlaylistManager.extra.";
	private static final String FILE = "Audio138199_playlist.json";
	private static final String TALKS = StubServer.URL + "feeds/talks.xml";
	/**
	 * The URIs expected after expansion: the screen's asset, a remote file, a stream, then the two
	 * episodes of the talks feed.
	 */
	private final List<String> expected = List.of("morning_tone.wav", StubServer.URL + "audio/bell.wav",
			StubServer.URL + "stream", StubServer.URL + "audio/talks-1.wav", StubServer.URL + "audio/talks-2.wav");
	private Application app;
	/**
	 * Index of the next unread broadcast; the list is never cleared, so next advances this
	 * instead.
	 */
	private int seen;
	/**
	 * Raised on every send, so each start has its own startId.
	 */
	private int started;

	@Before
	public void startStub() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	private static String action(String manager, String name) {
		return "com.fenviren.juzamma." + manager + ".PlaylistManager.action." + name;
	}

	/** The manager's next broadcast: its last word, e.g. PLAYLIST_LOADED, and STATUS if it has one. */
	private String next() throws InterruptedException {
		// Polls up to 300 times, 50 ms apart, about fifteen seconds, idling the main looper so the
		// manager's broadcasts are delivered; fails if none arrives.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
			if (sent.size() > seen) {
				Intent broadcast = sent.get(seen++);
				String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
				String status = broadcast.getStringExtra(EXTRA + "STATUS");
				return status == null ? name : name + " " + status;
			}
			Thread.sleep(50);
		}
		fail("no broadcast");
		return null;
	}

	private <T extends IntentService> ServiceController<T> send(ServiceController<T> manager, Intent intent) {
		// withIntent sets the intent on the controller's service before startCommand hands it
		// over.
		manager.withIntent(intent).startCommand(0, ++started);
		return manager;
	}

	/** The screen's EXPAND: its unexpanded playlist goes first, its four array ids in the intent. */
	private Intent expand(String manager, boolean save) {
		// The playlist starts with only its settings and owner; expansion fills its tracks from
		// the arrays.
		Playlist playlist = new PlaylistExpander(app).setId("Audio138199/playlist_599788_417767_138199")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setOwnerClassName("com.fenviren.juzamma.Audio138199").build();
		try {
			// Each manager class has its own static setCurrentPlaylist, found by name so one
			// helper serves every manager.
			Class.forName("com.fenviren.juzamma." + manager + "_PlaylistManager")
					.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Every manager is sent the Audio138199 arrays, so feedAt's check on that files array
		// applies to all of them.
		return new Intent(action(manager, "EXPAND")).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio138199_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio138199_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio138199_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio138199_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private Intent load(String manager, String filename, long maxAge) {
		// MAX_AGE_MILLISECS sets how old the saved file may be before LOAD answers STALE.
		return new Intent(action(manager, "LOAD")).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).getUri());
		return uris;
	}

	/** A new manager that reads the screen's arrays with their feed at another address. */
	private static IntentService withFeed(String manager, String feed) {
		switch (manager) {
		// Each anonymous subclass overrides getResources, so the manager reads its arrays through
		// feedAt.
		case "Audio138199": return new Audio138199_PlaylistManager() {
			@Override public Resources getResources() { return feedAt(super.getResources(), feed); } };
		case "Audio138208": return new Audio138208_PlaylistManager() {
			@Override public Resources getResources() { return feedAt(super.getResources(), feed); } };
		case "Audio138209": return new Audio138209_PlaylistManager() {
			@Override public Resources getResources() { return feedAt(super.getResources(), feed); } };
		default: return new Audio138210_PlaylistManager() {
			@Override public Resources getResources() { return feedAt(super.getResources(), feed); } };
		}
	}

	private static Resources feedAt(Resources base, String feed) {
		// A Resources built on the base's assets, metrics and configuration, so every lookup
		// except the one override behaves as the base's.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[] array = base.getStringArray(id);
				// Only the files array changes, at position 3, the feed entry; the array from the
				// base is edited in place before it is returned.
				if (id == R.array.Audio138199_track_files) array[3] = feed;
				return array;
			}
		};
	}

	@Test
	public void expandMakesTheFeedItsEpisodesAndSavesWhenAsked() throws Exception {
		// With SAVE_AFTER_EXPANDING true, PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		send(Robolectric.buildService(Audio138199_PlaylistManager.class).create(), expand("Audio138199", true));
		assertEquals("PLAYLIST_EXPANDED", next());
		Playlist expanded = Audio138199_PlaylistManager.getCurrentPlaylist();
		assertEquals(expected, uris(expanded));
		AudioItem episode = expanded.getItem(3);
		assertEquals("First Talk", episode.getTitle());
		assertEquals(TrackType.REMOTE_FILE, episode.getTrackType());
		// Artist, album and year are read from the feed for each episode.
		assertEquals("Talks Team / Talks / 2026", episode.getArtist() + " / " + episode.getAlbum() + " / " + episode.getYear());
		assertEquals("Talks", expanded.getTitle());
		assertEquals(StubServer.URL + "images/talks.png", expanded.getImage());
		assertEquals(TrackType.LIVE_STREAM, expanded.getItem(2).getTrackType());
		// The save writes FILE into the app's files folder and leaves SAVED as the manager's
		// status.
		assertEquals("PLAYLIST_SAVED", next());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio138199_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadAnswersLoadedStaleOrNotFound() throws Exception {
		ServiceController<Audio138199_PlaylistManager> manager = Robolectric.buildService(Audio138199_PlaylistManager.class).create();
		send(manager, expand("Audio138199", true));
		assertEquals("PLAYLIST_EXPANDED", next());
		assertEquals("PLAYLIST_SAVED", next());
		// Clearing the current playlist ensures the URIs after LOAD come from the saved file.
		Audio138199_PlaylistManager.setCurrentPlaylist(null);
		send(manager, load("Audio138199", FILE, 60000));
		assertEquals("PLAYLIST_LOADED", next());
		assertEquals(expected, uris(Audio138199_PlaylistManager.getCurrentPlaylist()));
		Thread.sleep(20);
		// After the 20 ms sleep the file is older than a 10 ms limit, so LOAD answers STALE, where
		// the 60000 ms limit let it load.
		send(manager, load("Audio138199", FILE, 10));
		assertEquals("PLAYLIST_NOT_LOADED STALE", next());
		send(manager, load("Audio138199", "none.json", 60000));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
		Playlist playlist = new PlaylistExpander(app).setId("Audio138199/playlist").addTracks(new String[] { "a.wav" },
				new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" }).build();
		Audio138199_PlaylistManager.setCurrentPlaylist(playlist);
		ServiceController<Audio138199_PlaylistManager> manager = Robolectric.buildService(Audio138199_PlaylistManager.class).create();
		send(manager, new Intent(action("Audio138199", "SAVE")).putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("PLAYLIST_SAVED", next());
		assertTrue(new File(app.getFilesDir(), "saved.json").exists());
		// A SAVE with no FILENAME extra fails with ERROR_SAVING.
		send(manager, new Intent(action("Audio138199", "SAVE")));
		assertEquals("ERROR ERROR_SAVING", next());
	}

	@Test
	public void aFeedThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
		send(ServiceController.of(withFeed("Audio138199", StubServer.URL + "feeds/gone.xml"), null).create(), expand("Audio138199", false));
		assertEquals("ERROR ERROR_EXPANDING", next());
	}

	@Test
	public void cancelDuringAnExpansionEndsCancelledExpanding() throws Exception {
		cancelDuringAnExpansion("Audio138199");
	}

	private void cancelDuringAnExpansion(String manager) throws Exception {
		// Uses TALKS with a delay query, so the expansion is still fetching when the cancel
		// arrives.
		ServiceController<IntentService> controller = ServiceController.of(withFeed(manager, TALKS + "?delay=5"), null).create();
		send(controller, expand(manager, true));
		SharedPreferences prefs = app.getSharedPreferences("com.fenviren.juzamma." + manager + ".PlaylistManager", Context.MODE_PRIVATE);
		// Waits up to 100 times 20 ms for the manager's stored STATUS to read EXPANDING, then 300
		// ms more so the fetch is under way.
		for (int i = 0; i < 100 && !"EXPANDING".equals(prefs.getString("STATUS", null)); i++) Thread.sleep(20);
		Thread.sleep(300);
		long start = System.currentTimeMillis();
		// The cancel goes to the same service instance, and ERROR CANCELLED_EXPANDING must come
		// within 3000 ms of sending it.
		send(controller, new Intent(action(manager, "CANCEL")));
		assertEquals("ERROR CANCELLED_EXPANDING", next());
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void theManagersWithoutAScreenAnswerTheSame() throws Exception {
		// Runs the same checks as for Audio138199, with each assertion tagged with the manager's
		// name.
		for (String manager : new String[] { "Audio138208", "Audio138209", "Audio138210" }) {
			ServiceController<IntentService> controller = ServiceController.of(withFeed(manager, TALKS), null).create();
			send(controller, expand(manager, true));
			assertEquals(manager, "PLAYLIST_EXPANDED", next());
			assertEquals(manager, "PLAYLIST_SAVED", next());
			Method current = Class.forName("com.fenviren.juzamma." + manager + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist");
			assertEquals(manager, expected, uris((Playlist) current.invoke(null)));
			send(controller, load(manager, FILE, 60000));
			assertEquals(manager, "PLAYLIST_LOADED", next());
			assertEquals(manager, expected, uris((Playlist) current.invoke(null)));
			Thread.sleep(20);
			send(controller, load(manager, FILE, 10));
			assertEquals(manager, "PLAYLIST_NOT_LOADED STALE", next());
			send(controller, load(manager, "none.json", 60000));
			assertEquals(manager, "PLAYLIST_NOT_LOADED NOT_FOUND", next());
			send(ServiceController.of(withFeed(manager, StubServer.URL + "feeds/gone.xml"), null).create(), expand(manager, false));
			assertEquals(manager, "ERROR ERROR_EXPANDING", next());
			cancelDuringAnExpansion(manager);
		}
	}

	@Test
	public void aFileCutShortEndsInErrorLoading() throws Exception {
		// The file is empty, and every listed manager must report it as ERROR_LOADING; the max age
		// of 0 sent with it does not turn the answer into STALE.
		new File(app.getFilesDir(), "cut.json").createNewFile();
		for (String manager : new String[] { "Audio138199", "Audio138200", "Audio138202", "Audio138204", "Audio138205",
				"Audio138208", "Audio138209", "Audio138210", "Audio138213" }) {
			// Each manager is built by reflection from its class name, using its no-argument
			// constructor.
			ServiceController<IntentService> controller = ServiceController.of((IntentService) Class
					.forName("com.fenviren.juzamma." + manager + "_PlaylistManager").getDeclaredConstructor().newInstance(), null).create();
			send(controller, load(manager, "cut.json", 0));
			assertEquals(manager, "PLAYLIST_NOT_LOADED ERROR_LOADING", next());
		}
	}
}
