/*
 * Turns user drags on Audio138213's seek bar into seeks and time label updates; touch start and
 * stop need no action.
 */
package com.fenviren.juzamma;

import android.widget.SeekBar;

/**
 * Seeks the player of Audio138213 when the user drags the seek bar.
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio138213 owner;

    SeekBarListener3(Audio138213 activity) {
        this.owner = activity;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. The service seeks only while it plays this playlist; the time label
        // always follows the thumb.
        if (fromUser && (this.owner.audioService != null)) {
            if (this.owner.isPlayingCurrentPlaylist()) {
                this.owner.audioService.seekTo(progress);
            }
            // progress is in milliseconds, as seekTo and formatTime both take it, e.g. 75000 shows
            // as 1:15.
            this.owner.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
