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
     * A null trackInfo still opens dialog 2: artist, album and year become empty strings, while
     * title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // removeDialog(3)
        this.audio.removeDialog(3);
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
        this.audio.showDialog(2);
    }
}
