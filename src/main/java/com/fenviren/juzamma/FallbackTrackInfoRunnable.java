package com.fenviren.juzamma;

/**
 * Runnable to show track info without loaded details (fallback).
 */
final class FallbackTrackInfoRunnable implements Runnable {
    final Audio138200 audio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio138200 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description. Artist, album, year and shoutcast are
     * always blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio138200.DIALOG_TRACK_INFO);
    }
}
