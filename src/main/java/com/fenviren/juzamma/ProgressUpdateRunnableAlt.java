/*
 * Updates Audio138204's seek bar and current-time label from the service's playback position;
 * nothing happens while audioService is null.
 */
package com.fenviren.juzamma;

final class ProgressUpdateRunnableAlt implements Runnable {
	final Audio138204 activity;

	ProgressUpdateRunnableAlt(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getCurrentPosition();
				// A position of -1 is still passed to the seek bar, while the label shows 0:00
				// rather than a formatted -1.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					String timeText = TimeFormatter.formatTime(position);
					activity.setTimeCurrent(timeText);
				} else {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent("0:00");
				}
				boolean isPlaying = activity.audioService.isPlaying();
				if (isPlaying) {
					// progressRunnable is posted again a second later only while playing.
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			} else {
				// With no seek bar, syncSeekBar is called instead and no repost is scheduled.
				activity.syncSeekBar();
			}
		}
	}
}
