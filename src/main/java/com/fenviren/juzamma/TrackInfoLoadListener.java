package com.fenviren.juzamma;

/**
 * Track info load listener for a list item.
 */
final class TrackInfoLoadListener implements InfoCallback {
    final Audio138200 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio138200 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    /**
     * A null trackInfo still opens the track info dialog: artist, album and year become empty strings, while
     * title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
        // The pending item is cleared first, as the screen's postTrackInfo does.
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio138200.DIALOG_TRACK_INFO);
    }
}
