package com.fenviren.juzamma;

/**
 * Shows the track-info dialog with only the item's title and description, with artist, album and
 * year left empty.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio138213 owner;
    final AudioItem item;
    
    TrackInfoRunnable(Audio138213 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        // The load task is dropped too, as showTrackInfo does.
        this.owner.loadTask = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
