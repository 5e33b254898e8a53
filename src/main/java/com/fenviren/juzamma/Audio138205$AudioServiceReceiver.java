/*
 * Turns the audio service's broadcasts into updates of the activity's buttons, seek bar, time
 * labels, track title and list. Every action is ignored unless the service is playing the
 * activity's own playlist. STATE_CHANGED switches on the PlaybackState named in its extra and then
 * redraws the list; POSITION_CHANGED moves the seek bar and current time; NOW_PLAYING_TEXT_CHANGED
 * and ERROR set the title. The activity registers it in onStart and unregisters it in onStop, so
 * it only runs between the two.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives audio state change broadcasts from the {@link AudioService}. */
public class Audio138205$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and fields each broadcast updates; set once by the constructor.
     */
    final Audio138205 activity;

    /**
     * Creates an audio service receiver for the specified activity.
     * @param activity an activity
     */
    public Audio138205$AudioServiceReceiver(Audio138205 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked before any action, so broadcasts about another playlist leave this screen alone.
        if (activity.isPlayingPlaylist()) {
            if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenviren.juzamma.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that matches no constant and
                // NullPointerException when the extra is missing.
                PlaybackState newState = PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the service's title and the pause button, stops any pause
                    // blinking, and moves the bar and the current time back to 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;

                    // Stopped resets the bar, shows the play button and ends blinking before
                    // deciding what the title keeps.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlinking();
                        if (activity.statusText == null ||
                                activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // Keep the "no track" status in the track title.
                        }
                        else {
                            // Blank the text so none appears for the next track to play.
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlinking();
                        break;

                    // Paused keeps the position but blinks the current time until a later state
                    // stops it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlinking();
                        break;

                    default:
                        break;
                }

                // Redraws the rows after every state change so the list reflects the new state.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Position in the same units as the seek bar's max, which updateSeekBar takes
                    // from the service duration; 0 when the extra is absent.
                    int position = intent.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no track string; a real text is blanked
                // while the service is stopped, unless the status already reads no track.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null &&
                        activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // Keep the status of "No track".
                    }
                    else {
                        // Blank the text so none appears for the next track to play.
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            }
            else if ("com.fenviren.juzamma.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.fenviren.juzamma.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
