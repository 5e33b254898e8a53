/*
 * Turns AudioService broadcasts into updates of the activity's seek bar, play and pause buttons,
 * time labels and title line. Every broadcast is dropped unless the service is playing the
 * activity's own playlist, so news about another list leaves this screen unchanged. The activity
 * is fixed at construction, and its package-private fields and helpers are used directly from the
 * main thread that delivers the broadcast.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Broadcast listener for the audio service
public class Audio138200$AudioServiceReceiver extends BroadcastReceiver {
	final Audio138200 activity;
	
	public Audio138200$AudioServiceReceiver(Audio138200 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {			
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenviren.juzamma.extra.STATE");
				// The STATE extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw rather than being skipped.
				PlaybackState playbackState = PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressIndicator();
						break;
					// Paused starts the current time blinking, while Playing, Stopped and
					// Preparing each stop the blinking.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startProgressIndicator();
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopProgressIndicator();
						// The title is blanked only when a real title is shown, so an on-screen
						// no_track message stays in place.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopProgressIndicator();
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;
				}
				// We need to update the icon for the current track
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();		            		
			}
			else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
				// Example: an empty extra shows no_track; a real title that arrives while the
				// service is Stopped and some other title is on screen is replaced by an empty
				// string.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					nowPlaying = "";
				activity.setTrackTitle(nowPlaying);
			}
			else if ("com.fenviren.juzamma.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fenviren.juzamma.broadcast.ERROR".equals(action)) {
				String playbackError = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
				if (playbackError != null)
					activity.setTrackTitle(playbackError);
			}
		}
	}
}
