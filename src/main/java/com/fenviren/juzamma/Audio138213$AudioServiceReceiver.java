/*
 * Updates the activity's playback controls from broadcasts sent by the audio service. A broadcast
 * is ignored unless the service is playing this activity's own playlist; otherwise its action
 * picks a branch. State changes refresh or reset the seek bar, play buttons, blinking indicator
 * and title. Position changes move the seek bar and the time text, and text or error broadcasts
 * set the title. The receiver reads and writes the activity's package-visible fields directly.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver that gets broadcasts from the {@link AudioService}.
 * @see Audio138213#onStart()
 */
public class Audio138213$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields and views are updated; it is set once in the constructor.
	 */
	final Audio138213 activity;
	
	public Audio138213$AudioServiceReceiver(Audio138213 activity) {
		this.activity = activity;
	}
	
	@Override 
    public void onReceive(Context context, Intent intent) { 
        String action = intent.getAction();
       
        // Update the display if the received broadcast is for the player for
        // this activity.
        if (!activity.isPlayingCurrentPlaylist()) {
        	return;
        }
        
        if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action)) {
        	String stateName = intent.getStringExtra("com.fenviren.juzamma.extra.STATE");
        	
        	// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
        	// constant, and NullPointerException when the extra is missing.
        	PlaybackState state = PlaybackState.valueOf(stateName);
    		switch (state) {
    		case Playing:
    			activity.updateSeekBar();
    			activity.updatePlayButtons(true);
    			if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
					activity.loadingIndicator.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
    			}
    			break;
    		case Paused:
    			activity.updatePlayButtons(false);
    			if (activity.loadingIndicator != null) {
					// Only the paused state starts the blinking of the current time; the playing,
					// stopped and preparing branches stop it and show the time view again.
					activity.loadingIndicator.startBlinking();
    			}
    			break;
    		case Stopped:
    			// onStop clears the seekBar field, so it is looked up again before being reset to
    			// zero.
    			if (activity.seekBar == null) {
    				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    			}
    			if (activity.seekBar != null) {
    				activity.seekBar.setProgress(0);
    			}
    			activity.setCurrentTime("0:00");
    			activity.updatePlayButtons(false);
    			if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
					activity.loadingIndicator.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
    			}
    			if (activity.statusText == null) {
    				break;
    			}
    			
				final String defaultText = activity.getString(R.string.no_track);
    			// The title is cleared only when it is not already the no-track text. For example,
    			// statusText "Song A" becomes "", while the no-track text stays shown.
    			if (!activity.statusText.equals(defaultText)) {
					activity.setTrackTitle("");
    			}
    			break;
    		case Preparing:
    			if (activity.audioService != null) {
    				activity.setTrackTitle(activity.audioService.getNowPlayingText());
    			}
				activity.updatePlayButtons(true);
    			if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
					activity.loadingIndicator.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
    			}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
    			break;
    		default:
    			break;
    		}
    		
			// The rows are redrawn after every state change so that the list reflects the new
			// state.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        } else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action)) {
        	if (activity.seekBar != null) {
	        	// The position uses the same units as the seek bar maximum, which updateSeekBar
	        	// takes from getDuration; a missing extra gives 0.
	        	int position = intent.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
	        	activity.seekBar.setProgress(position);
	    		activity.setCurrentTime(TimeFormatter.formatTime(position));
        	}
        } else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	String nowPlayingText = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
        	if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
        		nowPlayingText = activity.getString(R.string.no_track);
        	} else {
        		final String defaultText = activity.getString(R.string.no_track);
        		// While the service is stopped, a non-empty text is replaced by "" unless the
        		// title is null or already the no-track text, matching the Stopped branch above.
        		if ((activity.audioService != null) && (activity.audioService.getPlaybackState() == PlaybackState.Stopped)) {
        			if ((activity.statusText != null) && !activity.statusText.equals(defaultText)) {
        				nowPlayingText = "";
        			}
        		}
        	}

        	activity.setTrackTitle(nowPlayingText);
        } else if ("com.fenviren.juzamma.broadcast.TRACK_CHANGED".equals(action)) {
        	// Nothing to do.
        } else if ("com.fenviren.juzamma.broadcast.ERROR".equals(action)) {
        	String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
        	// A broadcast without a message leaves the title unchanged.
        	if (errorMessage != null) {
        		activity.setTrackTitle(errorMessage);
        	}
        }
    } 
}
