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
     * title and link always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // removeDialog(3)
        this.audio.removeDialog(3);
        // Clearing comes first so no earlier track's field survives. applyTrackInfoFields runs
        // only after all six fields are set.
        Audio138200.clearTrackInfo(this.audio);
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
        Audio138200.applyTrackInfoFields(this.audio);
        this.audio.showingTrackInfo = true;
        Audio138200.updateTrackInfoView(this.audio);
        this.audio.showDialog(2);
    }
}
