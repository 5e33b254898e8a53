/*
 * Turns user drags of Audio138205's seek bar into seeks on the playback service and keeps the time
 * text in step.
 */
package com.fenviren.juzamma;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio138205 activity;

	SeekBarListener(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set from code has fromUser false and is ignored, so the periodic position
		// updates never cause seeks.
		if (fromUser && activity.audioService != null) {
			boolean playingPlaylist = activity.isPlayingPlaylist();
			if (playingPlaylist) {
				activity.audioService.seekTo(progress);
			}
			// The time text follows the thumb even when no playlist plays; only the seek is
			// skipped then.
			String timeText = TimeFormatter.formatTime(progress);
			activity.setTimeCurrent(timeText);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
