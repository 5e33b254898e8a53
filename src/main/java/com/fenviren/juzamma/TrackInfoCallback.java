package com.fenviren.juzamma;

/**
 * Fills the track-info fields from a loaded TrackInfo and swaps the progress dialog for the
 * track info dialog.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio138205 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio138205 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
        // The pending item is cleared before the new values are written.
        this.owner.pendingTrackInfoItem = null;
        // Title and description always come from the item, even when info is null.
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
        this.owner.trackInfoDescription = this.item.getDescription();
        // Set before showing; OnCancelResetListener and OnClickResetListener reset it.
        this.owner.showingTrackInfo = true;
        this.owner.currentLoadTask = null;
        this.owner.showDialog(Audio138205.GET_TRACK_INFO_DIALOG_ID);
    }
}
