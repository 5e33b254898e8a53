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
     * title and link always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // removeDialog(3)
        this.audio.removeDialog(3);
        // Clearing comes first so no field from an earlier track survives. applyTrackInfoFields
        // runs only after all six fields are set.
        Audio138199.clearTrackInfo(this.audio);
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
        this.audio.trackInfoLink = this.item.getLink();
        Audio138199.applyTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        Audio138199.updateTrackInfoView(this.audio);
        this.audio.showDialog(2);
    }
}
