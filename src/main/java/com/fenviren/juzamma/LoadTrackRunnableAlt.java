/*
 * Carries one item and its loaded metadata into Audio138204, swapping the progress display for the
 * info display.
 */
package com.fenviren.juzamma;

/**
 * Closes dialog 3, then fills and shows track info in dialog 2.
 */
final class LoadTrackRunnableAlt implements Runnable {
	final Audio138204 activity;
	final AudioItem item;
	final LoadedTrack metadata;

	LoadTrackRunnableAlt(Audio138204 activity, AudioItem item, LoadedTrack metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// applyTrackMetadata runs before showDialog(2), so whatever it sets is in place when the
		// dialog is requested.
		activity.applyTrackMetadata(this.item, this.metadata);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
