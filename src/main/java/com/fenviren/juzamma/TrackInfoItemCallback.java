package com.fenviren.juzamma;

/**
 * Callback for loading playlist item track info.
 */
final class TrackInfoItemCallback implements InfoCallback {
    final Audio138199 audio;
    final AudioItem item;

    TrackInfoItemCallback(Audio138199 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    /**
     * A null trackInfo still opens dialog 2: artist, album and year become empty strings, while
     * title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
        // The pending item is cleared first, as the screen's postTrackInfo does.
        this.audio.trackInfoItem = null;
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
        this.audio.showDialog(Audio138199.INFO_DIALOG);
    }
}
