/*
 * Each predicate tests for one constant, so only FEED expands and only ASSET counts as local;
 * PlaylistStorage saves the type by name.
 */
package com.fenviren.juzamma;

/**
 * The kind of a track, as the _types arrays name it: a file bundled in the assets, a remote file,
 * a live stream, or an expandable podcast feed whose episodes become tracks.
 */
enum TrackType {
	ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

	boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}

	boolean isExpandable() {
		return this == FEED;
	}
}
