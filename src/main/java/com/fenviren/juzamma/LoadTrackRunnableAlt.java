package com.fenviren.juzamma;

/**
 * Closes dialog 3, fills and shows track info in dialog 2, then starts loading the item by its
 * key.
 */
final class LoadTrackRunnableAlt implements Runnable {
	final Audio138209 activity;
	final AudioItem item;
	final LoadedTrack callback;

	LoadTrackRunnableAlt(Audio138209 activity, AudioItem item, LoadedTrack callback) {
		this.activity = activity;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio138209.applyLoadedTrack(activity, this.item, this.callback);
		Audio138209.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		String key = this.item.getKey();
		Audio138209.startLoadingTrack(activity, key);
	}
}
