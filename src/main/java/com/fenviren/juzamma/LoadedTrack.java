/*
 * Holds one immutable snapshot of a stream's status figures as MetadataLoader parsed them; the
 * getters return only what the constructor was given.
 */
package com.fenviren.juzamma;

/**
 * What a live stream's server tells of the stream on its status page: the figures of its
 * comma-separated status line, in the order the line gives them.
 */
final class LoadedTrack {
	/**
	 * Has all figures at zero and an empty title. Because it is one shared instance, it can be
	 * told apart from a real status that reports zeros.
	 */
	private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	/**
	 * May contain commas, since it is the rest of the status line after the sixth comma.
	 */
	private final String songTitle;

	/**
	 * The arguments follow the status line's field order, so MetadataLoader passes fields 0 to 6
	 * in turn.
	 */
	LoadedTrack(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one shared value that stands for "no stream data"; callers compare it by identity.
	 */
	static LoadedTrack empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/**
	 * Non-zero while the stream is online.
	 */
	int getStreamStatus() {
		return streamStatus;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/**
	 * In kbit/s.
	 */
	int getBitrate() {
		return bitrate;
	}

	/**
	 * The title the stream is playing now; empty when the server names none.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
