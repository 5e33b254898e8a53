package com.fenviren.juzamma;

/**
 * Closes dialog 3, fills and shows track info in dialog 2, then starts loading the item by its
 * key.
 */
final class LoadTrackRunnable implements Runnable {
	final Audio138208 activity;
	final AudioItem item;
	final LoadedTrack callback;

	LoadTrackRunnable(Audio138208 activity, AudioItem item, LoadedTrack callback) {
		this.activity = activity;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio138208.applyLoadedTrack(activity, this.item, this.callback);
		Audio138208.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		String key = this.item.getKey();
		Audio138208.startLoadingTrack(activity, key);
	}
}
