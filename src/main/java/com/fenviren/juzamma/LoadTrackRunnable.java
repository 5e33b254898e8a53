package com.fenviren.juzamma;

/**
 * Closes dialog 3, fills and shows track info in dialog 2.
 */
final class LoadTrackRunnable implements Runnable {
	final Audio138205 activity;
	final AudioItem item;
	final LoadedTrack callback;

	LoadTrackRunnable(Audio138205 activity, AudioItem item, LoadedTrack callback) {
		this.activity = activity;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setTrackInfo(this.item, this.callback);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
