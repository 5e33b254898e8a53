/*
 * Sets the seek bar and time label from the service's position. While playing, it reposts the
 * activity's progressUpdater one second later, so updates stop once playback stops. If there is no
 * seek bar, updateSeekBar is called instead. Without a service, it does nothing.
 */
package com.fenviren.juzamma;

/**
 * Runnable for updating seek bar and current time display.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio138200 audio;

    ProgressUpdateRunnable(Audio138200 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int currentTime = this.audio.audioService.getCurrentPosition();
                // A position of -1 is handled apart: the label shows 0:00 instead of a formatted
                // time.
                if (currentTime != -1) {
                    this.audio.seekBar.setProgress(currentTime);
                    this.audio.setCurrentTime(TimeFormatter.formatTime(currentTime));
                } else {
                    this.audio.seekBar.setProgress(currentTime);
                    this.audio.setCurrentTime("0:00");
                }
                // Keep updating every second while playing
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            } else {
                this.audio.updateSeekBar();
            }
        }
    }
}
