/*
 * Captures an item and its loaded stream data, so that the dialog change can run later as a
 * Runnable.
 */
package com.fenviren.juzamma;

/**
 * Shows the track info dialog of Audio138213 with a loaded stream's data.
 */
final class ItemInfoPoster implements Runnable {
    final Audio138213 owner;
    final AudioItem item;
    final LoadedTrack track;

    ItemInfoPoster(Audio138213 activity, AudioItem audioItem, LoadedTrack loadedTrack) {
        this.owner = activity;
        this.item = audioItem;
        this.track = loadedTrack;
    }

    public final void run() {
        // Removes dialog 3 first, and sets the track info and the flag before showDialog(2), so
        // the dialog is built from the new data.
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, this.track);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
