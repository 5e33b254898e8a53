package com.fenviren.juzamma;

/**
 * Closes the progress dialog, fills and shows track info in the track info dialog.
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
		activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.setTrackInfo(this.item, this.callback);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio138205.GET_TRACK_INFO_DIALOG_ID);
	}
}
