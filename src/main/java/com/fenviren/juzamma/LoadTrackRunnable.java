package com.fenviren.juzamma;

/**
 * Closes the progress dialog, fills and shows track info in the track info dialog.
 */
final class LoadTrackRunnable implements Runnable {
	final Audio138205 activity;
	final AudioItem item;
	final LoadedTrack track;

	LoadTrackRunnable(Audio138205 activity, AudioItem item, LoadedTrack track) {
		this.activity = activity;
		this.item = item;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.setTrackInfo(this.item, this.track);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio138205.GET_TRACK_INFO_DIALOG_ID);
	}
}
