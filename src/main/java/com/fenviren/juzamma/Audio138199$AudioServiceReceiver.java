/*
 * Mirrors the audio service's broadcasts onto the activity's controls, but only while
 * isPlayingPlaylist says the service is playing the activity's own playlist; otherwise every
 * broadcast is dropped. A state change updates the title, the play and pause buttons, the seek bar
 * and the blinking time for that state, then redraws the list rows. Position changes move the seek
 * bar and the time text, now-playing text changes set the title, and errors put their message in
 * the title. The receiver reads and writes the activity's package-private fields directly.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Receives the audio service's broadcasts and updates the activity
public class Audio138199$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor; the activity creates and registers a new instance in onStart
     * and drops it in onStop.
     */
    final Audio138199 activity;
    
    public Audio138199$AudioServiceReceiver(Audio138199 activity)
    {
        this.activity = activity;
    }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// A broadcast from a service playing another playlist must not touch this screen, so this
		// check comes before the action is looked at.
		if (activity.isPlayingPlaylist())
		{
		    if ("com.fenviren.juzamma.broadcast.STATE_CHANGED".equals(action))
		    {
		        String stateName = intent.getStringExtra("com.fenviren.juzamma.extra.STATE");
	            // valueOf throws for a null or unknown name, so the service has to send a
	            // PlaybackState constant name in this extra.
	            PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing counts as playing for the buttons and resets the shown time to 0:00
                // before any position broadcast arrives.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    if (null != activity.seekBar)
                    {
        	            activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                    
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    // The title is blanked only when it doesn't already show the no_track text, so
                    // that message survives a stop.
                    if ((null != activity.statusText) && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");	// Stopped
                    }
                    break;
                    
                // Playing refreshes the seek bar from the service, which also schedules the
                // position updater while the service plays.
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    break;
                    
                // Paused leaves the seek bar where it is and starts the blinking time, which the
                // other handled states stop.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlinking();
                    break;
                    
                default:
                    break;
                }
                // The rows are redrawn after each state change so the adapter picks up the new
                // state; the adapter may not exist yet.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (null != listAdapter)
                {
                	listAdapter.notifyDataSetChanged();
                }
		    }
		    else if ("com.fenviren.juzamma.broadcast.POSITION_CHANGED".equals(action))
		    {
                if (null != activity.seekBar)
                {
                    // A missing extra reads as 0, which puts the bar and the time at the start.
                    int position = intent.getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0);
                
                    activity.seekBar.setProgress(position);
                
                    activity.setCurrentTime(TimeFormatter.formatTime(position));
                }
		    }
		    else if ("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
		        String text = intent.getStringExtra("com.fenviren.juzamma.extra.NOW_PLAYING_TEXT");
		        // Null or empty text falls back to the no_track string.
		        if ((null == text) || (text.length() == 0))
		        {
		            text = activity.getString(R.string.no_track);
		        }
		        else if ((activity.audioService != null) && (activity.audioService.getPlaybackState() == PlaybackState.Stopped))
		        {
	                if ((null != activity.statusText) && !activity.statusText.equals(activity.getString(R.string.no_track)))
	                {
		                text = "";
	                }
		        }
		        activity.setTrackTitle(text);
		    }
		    else if ("com.fenviren.juzamma.broadcast.ERROR".equals(action))
		    {
		        String message = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
		        // A broadcast without a message leaves the title alone.
		        if (null != message)
		        {
		            activity.setTrackTitle(message);
		        }
		    }
		}
	}
	
}
