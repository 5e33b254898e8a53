package com.fenviren.juzamma;

/**
 * Shows the track info dialog of Audio138213 with only the item's title and description, when
 * its track could not be opened.
 */
final class ErrorPoster implements Runnable {
    final Audio138213 owner;
    final AudioItem item;

    ErrorPoster(Audio138213 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.setTrackInfo(this.item, null);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
