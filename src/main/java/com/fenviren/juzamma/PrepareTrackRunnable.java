package com.fenviren.juzamma;

final class PrepareTrackRunnable implements Runnable {
	final Audio138205 activity;
	final AudioItem item;

	PrepareTrackRunnable(Audio138205 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description. Every other
		// field is blanked, so no values from an earlier track remain.
		activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.currentLoadTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio138205.GET_TRACK_INFO_DIALOG_ID);
	}
}
