/*
 * Turns a Playlist into a file and back. Reading takes two calls in order: load keeps the file
 * name and savedAt, then getPlaylist reopens that same file and rebuilds the Playlist with its
 * AudioItems, play order, repeat mode and current index. Writing takes a storage built with a
 * playlist and one call to save, which stamps savedAt and replaces the file. The volatile state
 * field is the one thing shared across threads.
 */
package com.fenviren.juzamma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a file in the app's files directory and reads it back. The file's first
 * line is the time it was saved (savedAt, in milliseconds), the rest is the playlist as JSON, so
 * load reads only the time and getPlaylist the playlist. A manager may set state to CANCELLED
 * from another thread; a load then stops before the playlist is read.
 */
final class PlaylistStorage {
	/**
	 * Volatile so that a CANCELLED set on another thread is seen by the next check here.
	 */
	volatile TaskState state = TaskState.PENDING;
	long savedAt;
	private final Playlist playlist;
	/**
	 * Set only by load and read by getPlaylist, so getPlaylist must follow a load on the same
	 * storage.
	 */
	private String filename;

	PlaylistStorage() {
		this(null);
	}

	PlaylistStorage(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads when the file was saved.
	 * @throws java.io.FileNotFoundException if there is no such file.
	 */
	void load(Context context, String filename) throws IOException {
		// A cancel made before the load started skips the file entirely, leaving state CANCELLED
		// and savedAt at 0.
		if (state == TaskState.CANCELLED) return;
		state = TaskState.RUNNING;
		this.filename = filename;
		BufferedReader reader = open(context, filename);
		try {
			// An empty file makes readLine return null, and Long.parseLong(null) also throws
			// NumberFormatException, so it ends as FAILED too.
			savedAt = Long.parseLong(reader.readLine());
		} catch (NumberFormatException e) {
			// A file cut short before its first line ends holds no playlist.
			state = TaskState.FAILED;
			return;
		} finally {
			reader.close();
		}
		// A cancel that arrived while reading is kept rather than overwritten with FINISHED.
		if (state != TaskState.CANCELLED) state = TaskState.FINISHED;
	}

	/** Reads the playlist of the file that load read; null if the load was cancelled. */
	Playlist getPlaylist(Context context) throws IOException {
		if (state == TaskState.CANCELLED) return null;
		BufferedReader reader = open(context, filename);
		StringBuilder json = new StringBuilder();
		try {
			// Skips the savedAt line that load already parsed.
			reader.readLine();
			// save writes the JSON as one line, since JSONObject.toString escapes newlines inside
			// strings, so joining lines without separators loses nothing.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) json.append(line);
		} finally {
			reader.close();
		}
		try {
			JSONObject object = new JSONObject(json.toString());
			JSONArray array = object.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// save's put drops a key whose value is null, so optString with a null fallback
				// gives such fields back as null; uri and type are required, and a missing one
				// throws JSONException.
				items.add(new AudioItem(item.getString("uri"), item.optString("title", null), item.optString("description", null),
						TrackType.valueOf(item.getString("type")), item.optString("artist", null),
						item.optString("album", null), item.optString("year", null)));
			}
			Playlist loaded = new Playlist(object.getString("id"), object.optString("title", null),
					object.optString("description", null), object.optString("author", null),
					object.optString("image", null), object.optLong("created"), object.optString("owner", null), items);
			// playOrder, repeatMode and currentIndex are required; a missing one throws
			// JSONException, which the catch below reports as an IOException naming the file.
			loaded.setPlayOrder(PlayOrder.valueOf(object.getString("playOrder")));
			loaded.setRepeatMode(RepeatMode.valueOf(object.getString("repeatMode")));
			loaded.setCurrentIndex(object.getInt("currentIndex"));
			return loaded;
		} catch (JSONException e) {
			throw new IOException(filename + ": " + e.getMessage(), e);
		}
	}

	/** Writes the playlist given to the constructor, with the time now as savedAt. */
	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONArray items = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getTrackType().name())
						.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
			}
			JSONObject object = new JSONObject().put("id", playlist.getId()).put("title", playlist.getTitle())
					.put("description", playlist.getDescription()).put("author", playlist.getAuthor())
					.put("image", playlist.getImage()).put("created", playlist.getCreated())
					.put("owner", playlist.getOwnerClassName()).put("playOrder", playlist.getPlayOrder().name())
					.put("repeatMode", playlist.getRepeatMode().name()).put("currentIndex", playlist.getCurrentIndex())
					.put("items", items);
			savedAt = System.currentTimeMillis();
			// FileOutputStream replaces any earlier file of that name, and UTF-8 matches the
			// reader in open.
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
			try {
				// The first line is savedAt in decimal and the rest the whole JSON object, the
				// layout load and getPlaylist read back.
				writer.write(savedAt + "\n" + object.toString());
			} finally {
				writer.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + ": " + e.getMessage(), e);
		}
	}

	private static BufferedReader open(Context context, String filename) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"));
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean hasError() {
		return state == TaskState.FAILED;
	}
}
