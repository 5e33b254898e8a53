/*
 * Handles seek-bar changes for an Audio138199 activity. Only changes made by the user act, and the
 * time label always follows the thumb.
 */
package com.fenviren.juzamma;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio138199 owner;
    
    SeekListener(Audio138199 activity) {
        this.owner = activity;
    }
    
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.owner.audioService != null) {
            // Outside playlist playback the label moves but the playback position is not changed.
            if (this.owner.isPlayingPlaylist()) {
                this.owner.audioService.seekTo(progress);
            }
            this.owner.setCurrentTime(TimeFormatter.formatTime(progress));
        }
    }
    
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
