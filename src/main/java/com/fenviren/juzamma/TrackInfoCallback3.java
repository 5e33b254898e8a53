package com.fenviren.juzamma;

final class TrackInfoCallback3 implements InfoCallback {
	final Audio138208 activity;
	final AudioItem item;

	TrackInfoCallback3(Audio138208 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Clears dialog 3 and the loading state before dialog 2 is shown with the item's title and
		// URL.
		activity.removeDialog(3);
		Audio138208.clearLoadingState(activity);
		activity.trackInfoTitle = this.item.getTitle();
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = this.item.getUrl();
		Audio138208.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio138208.clearTrackInfo(activity);
		activity.showDialog(2);
	}
}
