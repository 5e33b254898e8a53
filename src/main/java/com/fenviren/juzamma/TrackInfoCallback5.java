package com.fenviren.juzamma;

/**
 * Shows the tags read from a bundled or remote track of Audio138213 in the track info dialog.
 */
final class TrackInfoCallback5 implements InfoCallback {
    final Audio138213 owner;
    final AudioItem item;

    TrackInfoCallback5(Audio138213 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * A null trackInfo still opens dialog 2, with empty artist, album and year.
     */
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The fetch is finished, as in the screen's showTrackInfo.
        this.owner.loadTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
