package com.fenviren.juzamma;

/**
 * Runnable for applying a loaded track's info and showing the track info dialog.
 */
final class QueueItemStartTask implements Runnable {
    final Audio138202 audio;
    final AudioItem item;
    final LoadedTrack track;

    QueueItemStartTask(Audio138202 activity, AudioItem item, LoadedTrack track) {
        this.audio = activity;
        this.item = item;
        this.track = track;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown, with the info scrolled to its top.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        Audio138202.storeTrackInfo(this.audio, this.item, this.track);
        Audio138202.clearTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio138202.DIALOG_TRACK_INFO);
    }
}
