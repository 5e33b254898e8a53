package com.fenviren.juzamma;

/**
 * Runnable for applying a loaded track's info and showing the track info dialog.
 */
final class QueueItemStartRunnable implements Runnable {
    final Audio138200 audio;
    final AudioItem item;
    final LoadedTrack track;

    QueueItemStartRunnable(Audio138200 activity, AudioItem item, LoadedTrack track) {
        this.audio = activity;
        this.item = item;
        this.track = track;
    }

    /**
     * The progress dialog is removed before the track info dialog is shown.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
        this.audio.applyTrackInfo(this.item, this.track);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio138200.DIALOG_TRACK_INFO);
    }
}
