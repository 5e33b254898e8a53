/*
 * Reads artist, album and year from the track at urls[0] on the background thread and hands the
 * TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.fenviren.juzamma;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track file's tags from its URL.
 */
final class RemoteTrackTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback callback;

	RemoteTrackTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map sends the request with no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// The retriever is done with either way.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfoLoaded(trackInfo);
	}
}
