package com.fenviren.juzamma;

import android.widget.SeekBar;

/**
 * SeekBar change listener that updates playback position when user seeks.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio138200 audio;

    SeekBarChangeListener(Audio138200 activity) {
        this.audio = activity;
    }

    /**
     * setProgress calls made by code arrive with fromUser false, so they never seek.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only react to changes made by the user
        if (fromUser && this.audio.audioService != null) {
            // Seeking happens only while the playlist plays. The time label still follows the
            // thumb, in the units of getCurrentPosition.
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
