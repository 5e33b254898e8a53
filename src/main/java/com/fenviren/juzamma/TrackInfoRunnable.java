package com.fenviren.juzamma;

/**
 * Shows the track-info dialog with only the item's title and URL, with artist, album and year left
 * empty.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio138195 owner;
    final AudioItem item;
    
    TrackInfoRunnable(Audio138195 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void run() {
        this.owner.removeDialog(3);
        Audio138195.clearTrackInfo(this.owner);
        // Any pending load is cancelled first, so a late result does not overwrite these fields.
        Audio138195.cancelTrackInfoLoad(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoUrl = this.item.getUrl();
        Audio138195.prepareTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
