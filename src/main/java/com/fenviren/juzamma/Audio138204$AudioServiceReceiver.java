/*
 * Mirrors the audio service's broadcasts into the activity's title, play and pause buttons, seek
 * bar and time labels. Every broadcast is ignored unless the service currently holds the
 * activity's own playlist, as isPlayingPlaylist reports. A state change first updates the controls
 * for that state, then tells the list adapter to redraw its rows. A position change moves the seek
 * bar and the current time, a now-playing text change sets the title, and an error shows its
 * message as the title. The activity registers an instance in onStart and unregisters it in
 * onStop.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio138204$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio138204 activity;
    
    public Audio138204$AudioServiceReceiver(final Audio138204 activity) {
        this.activity = activity;
    }
    
    /**
     * Checking isPlayingPlaylist first means a broadcast about another playlist leaves this screen
     * unchanged.
     */
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (this.activity.isPlayingPlaylist()) {
            if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenviren.juzamma.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing resets the display to the start of a track: the title comes from
                    // the service, the pause button is shown, and both the seek bar and the
                    // current time go back to zero.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopTimeBlinking();
                        // The title is cleared only when it is not already the no-track text, so
                        // that message stays visible after a stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        this.activity.syncSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        break;
                    }
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startTimeBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The cast assumes the list adapter is a BaseAdapter. Redrawing the rows lets them
                // reflect the new state.
                final BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position defaults to 0 when the extra is absent. It uses the same units
                    // as the seek bar maximum, which syncSeekBar takes from the service's
                    // duration.
                    final int position = intent.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // the no-track text. A null or empty text is replaced by the no-track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getPlaybackState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenviren.juzamma.broadcast.TRACK_CHANGED".equals(action) && "com.fenviren.juzamma.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
