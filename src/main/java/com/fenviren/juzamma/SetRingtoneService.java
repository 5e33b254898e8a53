/*
 * Handles each intent on IntentService's worker thread, one after another. onHandleIntent picks
 * the folder from the type, opens the source stream, fills the media store values, then writes the
 * audio by one of two routes depending on the platform level before making the entry the default.
 * The entry variable is shared with the catch so that any failure after the insert removes it.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound. The item's audio is
 * copied into external storage's Ringtones, Notifications or Alarms folder (a bundled asset from
 * the playlist's folder, a remote file downloaded), added to the media store with the matching
 * IS_RINGTONE / IS_NOTIFICATION / IS_ALARM flag and made that default through RingtoneManager.
 * The outcome is broadcast as RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.fenviren.juzamma.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra gives 0, which matches none of RingtoneManager's TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM, so directoryFor throws before any stream is opened and
		// ERROR is broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		ContentResolver resolver = getContentResolver();
		Uri entry = null;
		try {
			String directory = directoryFor(type);
			String uri = item.getUri();
			// The file keeps the track's own name, e.g. "http://host/a/b.mp3" becomes "b.mp3".
			String name = Uri.parse(uri).getLastPathSegment();
			// A remote track the audio cache holds is taken from the cache's file.
			File cached = new File(AudioCacheMap.EMPTY.getDestinationPath(uri));
			InputStream in = item.isAsset() ? openAsset(folder, uri) : cached.exists() ? new FileInputStream(cached) : openRemote(uri);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// The MIME type is guessed from the file name's extension, so a name without a known
			// one gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Exactly one of these three flags is true, since type passed directoryFor and so
			// equals one of the three constants.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Android 10 on, insert comes before the copy, so a copy that fails leaves an
			// entry for the catch to delete.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the folder and hands out a stream to it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(entry));
			} else {
				// Before Android 10 the file is written first under the public folder and then
				// registered by its path in DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// mkdirs returns false when the folder already exists; if it truly cannot be made,
				// the FileOutputStream below throws and ERROR is broadcast.
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				entry = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (entry == null) {
					throw new IOException("media store refused " + file);
				}
			}
			// Makes the new entry the default for type; a failure here also lands in the catch,
			// which deletes the entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
			sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
		} catch (Exception e) {
			e.printStackTrace();
			// An entry whose audio did not arrive is taken out again.
			if (entry != null) {
				resolver.delete(entry, null, null);
			}
			sendBroadcast(new Intent(BROADCAST_ERROR));
		}
	}

	/**
	 * Maps each of the three RingtoneManager types to its standard public folder; any other value
	 * throws, which onHandleIntent turns into ERROR.
	 */
	private static String directoryFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Assets lie under the playlist's folder, e.g. folder "audio" and file "a.mp3" open
	// "audio/a.mp3"; an empty or null folder leaves the file name as it is.
	private InputStream openAsset(String folder, String fileName) throws IOException {
		if (folder != null && folder.length() > 0) {
			fileName = folder + "/" + fileName;
		}
		return getAssets().open(fileName);
	}

	private static InputStream openRemote(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		int status = connection.getResponseCode();
		// Any status other than 200, e.g. 404, closes the connection and throws, and
		// onHandleIntent then broadcasts ERROR.
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Moves bytes in chunks of up to 8192 until read returns -1, e.g. 20000 bytes go as 8192, 8192
	 * and 3616; try-with-resources closes both streams, output first, even when a read or write
	 * throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1;) {
				output.write(buffer, 0, n);
			}
		}
	}
}
