/*
 * Moves an Audio138213 seek bar and time label to the audio service's current position. While the
 * service is playing it reposts positionUpdater on the seek bar one second later, so updates stop
 * on their own when playback stops. Without a seek bar it falls back to updateSeekBar, and without
 * a service it does nothing.
 */
package com.fenviren.juzamma;

final class ProgressRunnable implements Runnable {
    final Audio138213 owner;
    
    ProgressRunnable(Audio138213 activity) {
        this.owner = activity;
    }
    
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                final int currentPosition = this.owner.audioService.getCurrentPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00.
                if (currentPosition != -1) {
                    this.owner.seekBar.setProgress(currentPosition);
                    this.owner.setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    this.owner.seekBar.setProgress(currentPosition);
                    this.owner.setCurrentTime("0:00");
                }
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.positionUpdater, 1000L);
                }
            } else {
                this.owner.updateSeekBar();
            }
        }
    }
}
