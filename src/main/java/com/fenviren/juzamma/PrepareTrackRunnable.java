package com.fenviren.juzamma;

final class PrepareTrackRunnable implements Runnable {
	final Audio138208 activity;
	final AudioItem item;

	PrepareTrackRunnable(Audio138208 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and URL. Every other field is blanked, so no
		// values from an earlier track remain.
		activity.removeDialog(3);
		Audio138208.clearLoadingState(activity);
		Audio138208.clearTrackInfo(activity);
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = this.item.getUrl();
		Audio138208.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
