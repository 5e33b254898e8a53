/*
 * Applies the playlist manager's results to the activity. On a loaded or expanded playlist it
 * takes the manager's static current playlist, applies the stored shuffle and repeat modes, aligns
 * it with the track the audio service is playing, refreshes the list and mode icons and, when the
 * service had no playlist or the same one, hands it to the service; the loaded case also saves it
 * and refreshes the seek bar and paused-time blinking. A failed load starts an expansion, and an
 * expansion error hides the progress spinner. Both success branches rebuild a track info dialog
 * restored before the playlist came back.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the playlist manager's broadcasts and updates the activity
public class Audio138199$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio138199 activity;
    
    public Audio138199$PlaylistManagerReceiver(Audio138199 activity)
    {
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
	    if ("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the one shown so far: true when the service has none or holds the same
            // playlist, false when it plays another one, which is then left alone.
            boolean updateService = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) ? true : false;
            
	        // Refresh the list
            RepeatMode repeatMode = activity.getRepeatMode();
            // Modes come from preferences first, so the user's latest shuffle and repeat choice
            // wins over whatever the loaded playlist carried.
            PlayOrder shuffleMode = activity.getShuffleMode();

            // The manager hands its result over through this static, not through the intent; null
            // means nothing to apply and the branch does nothing more.
            Playlist loadedPlaylist = Audio138199_PlaylistManager.getCurrentPlaylist();
            if (null != loadedPlaylist)
	        {
	            activity.playlist = loadedPlaylist;
	            // A track info dialog restored before the playlist was back is made anew and looks it up.
	            if (activity.trackInfoItem != null && activity.trackInfoTask == null)
	            {
	                // Removing first makes showDialog run onCreateDialog and onPrepareDialog
	                // again, and onPrepareDialog now finds a playlist and starts the lookup.
	                activity.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
	                activity.showDialog(Audio138199.GET_TRACK_INFO_DIALOG);
	            }

	            // These overwrite whatever modes the loaded playlist carried.
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlayOrder(shuffleMode);
	            
	            // Set the current track in the list to the one playing
	            activity.syncServicePlaylist(activity.playlist);
	            
	            // refreshList also restores the saved list position and may start track 0 when a
	            // refresh was pending.
	            activity.refreshList(activity.getListView());
	            activity.updateModeIndicators();

	            // Sends the playlist, now carrying the current modes and index, back to the
	            // manager to be saved.
	            activity.savePlaylist();
	    		if (updateService)
	    		{
	                activity.audioService.setPlaylist(activity.playlist);
	    	        activity.audioService.reloadPlaylist();
	    		}

	            activity.updateSeekBar();
	    		
	        	// After the seek bar refresh, a paused track of this playlist gets its blinking
	        	// time back, as a Paused state broadcast would give it.
	        	if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getPlaybackState() == PlaybackState.Paused))
	        	{
	        		activity.startTimeBlinking();
	            }
	        }
        }
        else if ("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
			// Automatically expand the playlist when it wasn't loaded
	        activity.expandPlaylist();
        }
	    else if ("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    {
            // Same steps as the loaded case, but without a save, since expandPlaylist already asks
            // the manager to save after expanding.
            boolean updateService = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) ? true : false;
	        
	        // Refresh the list
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();

            Playlist loadedPlaylist = Audio138199_PlaylistManager.getCurrentPlaylist();
            if (null != loadedPlaylist)
	        {
	            activity.playlist = loadedPlaylist;
	            if (activity.trackInfoItem != null && activity.trackInfoTask == null)
	            {
	                activity.removeDialog(Audio138199.GET_TRACK_INFO_DIALOG);
	                activity.showDialog(Audio138199.GET_TRACK_INFO_DIALOG);
	            }
	            
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlayOrder(shuffleMode);
	            
	            // Set the current track in the list to the one playing
	            activity.syncServicePlaylist(activity.playlist);
	            
	            activity.refreshList(activity.getListView());
	            activity.updateModeIndicators();

	    		if (updateService)
	    		{
	                activity.audioService.setPlaylist(activity.playlist);
	    	        activity.audioService.reloadPlaylist();
	    		}
	        }
	        // The spinner started by expandPlaylist is hidden even when no playlist came back.
	        activity.hideProgressIndicator();
	    }
	    else if ("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.ERROR".equals(action))
	    {
	    	String statusName = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
	    	if (null != statusName)
	    	{
	    		// valueOf throws on an unknown name; a missing extra is skipped above.
	    		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	    		switch (status)
	    		{
	    		// Only an expansion failure ends the spinner; other statuses leave the screen as
	    		// it is.
	    		case ERROR_EXPANDING:
	    			activity.hideProgressIndicator();
	    			break;
	    		
	    		default:
	    			break;
	    		}
	    	}
	    }
	}
	
}
