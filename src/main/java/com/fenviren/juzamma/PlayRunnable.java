/*
 * Swaps the progress dialog for the info dialog on an Audio138199 activity once a track has
 * loaded. The item and track are captured at construction and handed to setTrackInfo before the
 * dialog is shown.
 */
package com.fenviren.juzamma;

/**
 * Shows the loaded track's info.
 */
final class PlayRunnable implements Runnable {
    final Audio138199 owner;
    final AudioItem item;
    final LoadedTrack track;
    
    PlayRunnable(Audio138199 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.owner = activity;
        this.item = audioItem;
        this.track = loadedTrack;
    }
    
    public final void run() {
        // The progress dialog is removed first so it does not stay open under the info dialog.
        this.owner.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
        this.owner.setTrackInfo(this.item, this.track);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio138199.INFO_DIALOG);
    }
}
