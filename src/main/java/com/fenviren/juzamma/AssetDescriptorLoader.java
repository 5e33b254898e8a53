/*
 * Reads the tags of one bundled asset off the main thread. The result, or null when the read
 * fails, goes to the callback on the main thread.
 */
package com.fenviren.juzamma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads a bundled track's tags from its asset's file descriptor.
 */
final class AssetDescriptorLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	AssetDescriptorLoader(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used; any others are ignored.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to this asset within the file that holds it.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot read gives null instead of failing the task.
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
