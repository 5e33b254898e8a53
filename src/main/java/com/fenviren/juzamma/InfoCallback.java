/*
 * Declares the single callback through which the track tag readers hand back their result.
 */
package com.fenviren.juzamma;

/**
 * Receives the tags AssetDescriptorLoader or RemoteTrackTask read, on the UI thread; null when
 * the track could not be read.
 */
interface InfoCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
