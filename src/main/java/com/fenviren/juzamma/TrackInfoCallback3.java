/*
 * Receives the loaded TrackInfo for one item and fills Audio138213's track info fields from it and
 * the item before requesting the dialog.
 */
package com.fenviren.juzamma;

final class TrackInfoCallback3 implements InfoCallback {
	final Audio138213 activity;
	final AudioItem item;

	TrackInfoCallback3(Audio138213 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Clears dialog 3 and the loading state before dialog 2 is shown with the item's title and
		// description.
		activity.removeDialog(3);
		activity.loadTask = null;
		activity.trackInfoTitle = this.item.getTitle();
		// A null info blanks artist, album and year instead of keeping an earlier track's values;
		// the Shoutcast field is blanked either way.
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
		activity.trackInfoDescription = this.item.getDescription();
		activity.showingTrackInfo = true;
		// With loadTask also cleared above, the activity holds no record of this load once the
		// dialog is requested.
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
