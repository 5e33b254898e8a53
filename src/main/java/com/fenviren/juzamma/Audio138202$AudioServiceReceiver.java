/*
 * Updates the player controls of an Audio138202 activity from playback broadcasts, and acts only
 * while the bound service plays the activity's own playlist. State changes adjust the play/pause
 * buttons, the blinking paused indicator, the seek bar and the title, then redraw the list rows.
 * Position, now-playing text and error broadcasts update the seek bar, the current time and the
 * title.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio138202$AudioServiceReceiver extends BroadcastReceiver {

	final Audio138202 activity;

	public Audio138202$AudioServiceReceiver(Audio138202 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts for another playlist, or ones that arrive before the service is bound, are
		// ignored entirely.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.fenviren.juzamma.extra.STATE");
				// valueOf throws when the extra is missing or names no PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					activity.updatePlaybackUi();
					Audio138202.updatePlayPauseButtonsFor(activity, true);
					Audio138202.hideIndicator(activity);
					break;
				// A new track is being prepared, so its title is taken from the service and the
				// position display is reset to 0:00.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(
								activity.audioService.getNowPlayingText());
					}
					Audio138202.updatePlayPauseButtonsFor(activity, true);
					Audio138202.hideIndicator(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Paused:
					Audio138202.updatePlayPauseButtonsFor(activity, false);
					Audio138202.showIndicator(activity);
					break;
				case Stopped:
					Audio138202.resetSeekBar(activity);
					Audio138202.updatePlayPauseButtonsFor(activity, false);
					Audio138202.hideIndicator(activity);
					// leave a "no track" title alone, clear anything else
					if (activity.statusText != null
							&& !activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state broadcast redraws the list rows after the controls are updated.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent
							.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(Audio138202.formatPosition(seekPosition));
				}
			} else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no_track string; for example, an empty extra
				// shows that string rather than a blank title.
				if (statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService
								.getPlaybackState() == PlaybackState.Stopped) {
					// while stopped, clear the text unless it already shows
					// "no track"
					if (activity.statusText != null
							&& !activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						statusText = "";
					}
				}
				activity.setTrackTitle(statusText);
			} else if ("com.fenviren.juzamma.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenviren.juzamma.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
