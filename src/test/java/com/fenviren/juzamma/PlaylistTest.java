/*
 * Checks the playlist model through its public calls. It covers stepping between tracks under each
 * repeat mode and play order, and the bounds on indexes. It covers identity against order
 * comparisons, and that every screen's resource arrays expand and together use every track type.
 * It also checks that a playlist saved to a file, and an item written to a Parcel, come back the
 * same. Every playlist here is built by the playlist helper through PlaylistExpander, so the
 * expander's building path runs in each test. The only shared state is the Robolectric
 * application, whose files hold the saved playlist.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the playlist model that playing, the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist from bare names, all typed REMOTE_FILE. The four parallel arrays must have
	 * the same length, which filling the types to files.length keeps.
	 */
	private Playlist playlist(String id, String... files) {
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, "REMOTE_FILE");
		// The same names fill the first three arrays, so each name becomes both uri and title; the
		// index test reads uri "b" back this way.
		return new PlaylistExpander(id, "T").addTracks(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
		Playlist p = playlist("A/p", "a", "b", "c");
		// A fresh playlist has no current track, so the first manual step lands on index 0 and
		// reports success.
		assertTrue(p.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.moveToNext(AdvanceMode.AUTOMATIC);
		p.moveToNext(AdvanceMode.AUTOMATIC);
		// With repeat off, an automatic step from the last track fails and the index stays at 2.
		assertFalse(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps the automatic step from 2 to 0, and the previous step from 0 back to 2.
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps an automatic step on the same track, but a manual step still moves on,
		// wrapping from 2 to 0.
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.moveToNext(AdvanceMode.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.OFF);
		// With repeat off again, stepping back from index 0 fails.
		assertFalse(p.moveToPrevious());

		p.setCurrentIndex(1);
		p.setPlayOrder(PlayOrder.SHUFFLE);
		// The shuffled order is computed with index 1 current. The loop demands that each step
		// reaches an unseen index and stops when a step fails. So three distinct indexes mean
		// every track is visited once, starting from the current one.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.moveToNext(AdvanceMode.AUTOMATIC)) assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(3, played.size());
		// Back in sequential order, a manual step from 0 reaches 1, so the shuffled order no
		// longer steers.
		p.setPlayOrder(PlayOrder.SEQUENTIAL);
		p.setCurrentIndex(0);
		p.moveToNext(AdvanceMode.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void indexesOutsideTheListAreRejected() {
		Playlist p = playlist("A/p", "a", "b");
		// Valid indexes run from 0 to size minus one, so for two items both -1 and 2 are out.
		assertFalse(p.isValidIndex(-1));
		assertFalse(p.isValidIndex(2));
		assertNull(p.getItem(2));
		assertNull(p.getCurrentItem());
		assertFalse(p.isCurrentIndex(-1));
		p.setCurrentIndex(1);
		// An out-of-range current index is ignored and the index stays at 1.
		p.setCurrentIndex(5);
		assertEquals("b", p.getCurrentItem().getUri());
		assertEquals(1, p.indexOfUri("b"));
		// The empty item is found at no position, so the result is -1.
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		// The folder is the id's part before the slash, so "A/p" gives "A".
		assertEquals("A", p.getFolder());
	}

	@Test
	public void playlistsAreTheSameByIdAndEqualOnlyToThemselves() {
		Playlist p = playlist("A/p", "a", "b");
		// Sameness compares ids only: "A/p" with other tracks counts as the same, "B/p" with the
		// same tracks does not.
		assertTrue(p.isSamePlaylist(playlist("A/p", "c")));
		assertFalse(p.isSamePlaylist(playlist("B/p", "a", "b")));
		assertTrue(p.isEqualTo(p));
		// isEqualTo holds only for the very same object, not for a second playlist built alike.
		assertFalse(p.isEqualTo(playlist("A/p", "a", "b")));
		// hasSameOrder compares the tracks in order and ignores the id.
		assertTrue(p.hasSameOrder(playlist("B/p", "a", "b")));
		assertFalse(p.hasSameOrder(playlist("A/p", "b", "a")));
		// isSameItem is false when an argument is null, and two empty items do not count as the
		// same.
		assertFalse(AudioItem.isSameItem(null, p.getItem(0)));
		assertFalse(AudioItem.isSameItem(AudioItem.empty(), AudioItem.empty()));
	}

	@Test
	public void everyScreenHasAnExpandableEntryAndTheDataUsesEveryKindOfTrack() {
		Resources resources = app.getResources();
		// Each row pairs one screen's track types array with its track files array.
		int[][] screens = {
				{ R.array.Audio138199_track_types, R.array.Audio138199_track_files },
				{ R.array.Audio138200_track_types, R.array.Audio138200_track_files },
				{ R.array.Audio138202_track_types, R.array.Audio138202_track_files },
				{ R.array.Audio138204_track_types, R.array.Audio138204_track_files },
				{ R.array.Audio138205_track_types, R.array.Audio138205_track_files },
				{ R.array.Audio138213_track_types, R.array.Audio138213_track_files } };
		Set<TrackType> kinds = EnumSet.noneOf(TrackType.class);
		for (int[] screen : screens) {
			assertTrue(Playlist.isExpandable(app, screen[0], screen[1]));
			// valueOf throws on a type name that TrackType lacks, which fails the test.
			for (String type : resources.getStringArray(screen[0])) kinds.add(TrackType.valueOf(type));
		}
		// Together the screens must use every TrackType at least once.
		assertEquals(EnumSet.allOf(TrackType.class), kinds);
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsSaveTime() throws Exception {
		Playlist p = playlist("A/p", "a", "b", "c");
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		p.setPlayOrder(PlayOrder.SHUFFLE);
		p.setCurrentIndex(2);
		// savedAt is a wall-clock time taken during save, so it must fall between this moment and
		// the check after loading.
		long before = System.currentTimeMillis();
		new PlaylistStorage(p).save(app, "p.json");
		PlaylistStorage storage = new PlaylistStorage();
		storage.load(app, "p.json");
		assertTrue(storage.savedAt >= before && storage.savedAt <= System.currentTimeMillis());
		Playlist loaded = storage.getPlaylist(app);
		assertTrue(loaded.isSamePlaylist(p));
		assertEquals(p.size(), loaded.size());
		// Each loaded item must match the original at the same position; repeat mode, play order
		// and current index must come back too.
		for (int i = 0; i < p.size(); i++) assertTrue(loaded.getItem(i).isSameAs(p.getItem(i)));
		assertEquals(RepeatMode.ONE_TRACK, loaded.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, loaded.getPlayOrder());
		assertEquals(2, loaded.getCurrentIndex());
		try {
			// Loading a name never saved must throw FileNotFoundException; fail() catches a load
			// that returns normally.
			new PlaylistStorage().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// The seven-argument constructor adds the extra tags that the plain one lacks, so the
		// parcel must carry them too.
		AudioItem item = new AudioItem("http://localhost:8765/audio/bell.wav", "Bell", "d", TrackType.REMOTE_FILE, "A", "B", "2026");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel is rewound before reading, otherwise createFromParcel would start at the end
		// of the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(item));
		// Title, artist, album and year must survive the parcel unchanged and in their places.
		assertEquals("Bell A B 2026", copy.getTitle() + " " + copy.getArtist() + " " + copy.getAlbum() + " " + copy.getYear());
	}
}
