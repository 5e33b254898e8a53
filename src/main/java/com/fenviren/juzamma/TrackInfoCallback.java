package com.fenviren.juzamma;

/**
 * Fills the track-info fields from a loaded TrackInfo and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio138195 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio138195 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void onInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        // Old fields are cleared before new values are written, so nothing is left over from the
        // last track.
        Audio138195.clearTrackInfo(this.owner);
        // Title and URL always come from the item, even when info is null.
        this.owner.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.owner.trackInfoArtist = info.getArtist();
            this.owner.trackInfoAlbum = info.getAlbum();
            this.owner.trackInfoYear = info.getYear();
        } else {
            // A null result leaves artist, album and year empty rather than null.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoUrl = this.item.getUrl();
        Audio138195.prepareTrackInfo(this.owner);
        // Set before showing; DismissOnCancel and DismissOnClick reset it.
        this.owner.showingTrackInfo = true;
        Audio138195.cancelTrackInfoLoad(this.owner);
        this.owner.showDialog(2);
    }
}
