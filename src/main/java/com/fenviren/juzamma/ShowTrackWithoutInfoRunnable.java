package com.fenviren.juzamma;

/**
 * Runnable to show track info for an item without loaded details.
 */
final class ShowTrackWithoutInfoRunnable implements Runnable {
    final Audio138199 audio;
    final AudioItem item;

    ShowTrackWithoutInfoRunnable(Audio138199 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
     * always blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
        
        this.audio.trackInfoItem = null;
        
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio138199.INFO_DIALOG);
    }
}
