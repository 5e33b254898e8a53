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
     * Shows dialog 2 with only the item's title and link. Artist, album, year and shoutcast are
     * always blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        
        Audio138199.clearTrackInfo(this.audio);
        // The view is refreshed right after clearing, before the new fields are set.
        Audio138199.updateTrackInfoView(this.audio);
        
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoLink = this.item.getLink();
        
        Audio138199.applyTrackInfoFields(this.audio);
        
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
