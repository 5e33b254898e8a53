/*
 * Drives SetRingtoneService as a screen does. set() puts the item, folder and type into an intent
 * and checks that the manifest declares the service. It starts the service and runs its handler on
 * the intent it recorded, then returns the last broadcast action. setsEachType does this for
 * ringtone, notification and alarm. Each time it checks the media row behind the new default: a
 * file in the matching public folder, holding the expected bytes and the item's title, with only
 * that type's flag set. The tests cover a bundled asset, a remote file from the stub server, a
 * remote file the audio cache already holds, and unreadable tracks that must leave nothing behind.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * TYPES, FOLDERS and FLAGS are parallel: type i must land in folder i with flag i set.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	private static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
	private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
	// Audio138199's playlist name and its bundled track.
	private static final String BUNDLED_PLAYLIST = "Audio138199/playlist_599788_417767_138199";
	private static final String BUNDLED_FILE = "morning_tone.wav";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service with the extras a screen puts and returns the action it broadcasts. */
	private String set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", type);
		assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
		app.startService(intent);
		// Under Robolectric startService only records the intent, so the service is built from
		// that intent and its handler is run on this thread. Its broadcasts therefore exist once
		// this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts; ones from earlier calls stay in the list.
		return sent.get(sent.size() - 1).getAction();
	}

	/** Sets the item as each type; each leaves its audio in its folder and becomes that default. */
	private void setsEachType(AudioItem item, String folder, byte[] audio) throws Exception {
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET", set(item, folder, TYPES[i]));
			// Reads the default the service set for this type; the value is null while none is
			// set.
			Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
			assertNotNull(entry);
			try (Cursor row = app.getContentResolver().query(entry, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				// The DATA column holds the path of the file that was written.
				File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[i]), file.getParentFile());
				assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
				assertEquals(item.getTitle(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				for (int k = 0; k < FLAGS.length; k++) {
					// Exactly the flag of the current type must be 1, and the message names the
					// flag that differs.
					assertEquals(FLAGS[k], k == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(FLAGS[k])));
				}
			}
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		// The stream is closed after it is read, even when reading throws.
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	private static Playlist playlist(String id) {
		// Only the id matters here: the tests read just the folder derived from it.
		return new Playlist(id, "", "", "", "", 0, "", Collections.<AudioItem>emptyList());
	}

	@Test
	public void setsABundledTrackAsEachType() throws Exception {
		// The bundled file sits in the assets under the playlist's folder, and the expected bytes
		// are read from there.
		String folder = playlist(BUNDLED_PLAYLIST).getFolder();
		AudioItem item = new AudioItem(BUNDLED_FILE, "Bundled tone", "", TrackType.ASSET);
		setsEachType(item, folder, read(app.getAssets().open(folder + "/" + BUNDLED_FILE)));
	}

	@Test
	public void setsARemoteTrackAsEachType() throws Exception {
		StubServer.start();
		String uri = StubServer.URL + "audio/bell.wav";
		// A remote track has no folder, and the expected bytes are fetched straight from the stub
		// server.
		setsEachType(new AudioItem(uri, "Remote tone", "", TrackType.REMOTE_FILE), "", read(new URL(uri).openStream()));
	}

	@Test
	public void aRemoteTrackTheAudioCacheHoldsIsTakenFromItsFile() throws Exception {
		String uri = StubServer.URL + "audio/only-in-cache.wav";
		// The file is written at the path AudioCacheMap gives for the uri. The stub server is not
		// started here, and the expected bytes are the four written, so the service must read the
		// cached file.
		File cached = new File(AudioCacheMap.EMPTY.getDestinationPath(uri));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3, 4 });
		setsEachType(new AudioItem(uri, "Cached tone", "", TrackType.REMOTE_FILE), "", new byte[] { 1, 2, 3, 4 });
	}

	@Test
	public void aTrackThatCannotBeReadBroadcastsErrorAndSetsNothing() throws Exception {
		StubServer.start();
		String folder = playlist(BUNDLED_PLAYLIST).getFolder();
		AudioItem missingAsset = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
		AudioItem missingFile = new AudioItem(StubServer.URL + "audio/missing.wav", "Missing", "", TrackType.REMOTE_FILE);
		for (int type : TYPES) {
			// An asset missing from the folder and a file the stub server lacks must both end in
			// ERROR for every type.
			assertEquals("com.fenviren.juzamma.SetRingtoneService.ERROR", set(missingAsset, folder, type));
			assertEquals("com.fenviren.juzamma.SetRingtoneService.ERROR", set(missingFile, "", type));
			// After an error, no default is set for the type.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
		// The media store must hold no rows, and each public folder must be missing or empty;
		// list() returns null for a missing folder.
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		for (String name : FOLDERS) {
			String[] files = new File(Environment.getExternalStorageDirectory(), name).list();
			assertTrue(files == null || files.length == 0);
		}
	}
}
