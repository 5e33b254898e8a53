package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that gets broadcasts from the {@link Audio138213_PlaylistManager} service.
 * @see Audio138213#onStart()
 */
public class Audio138213$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio138213 activity;
	
	public Audio138213$PlaylistManagerReceiver(Audio138213 activity) {
		this.activity = activity;
	}
	
	@Override 
    public void onReceive(Context context, Intent intent) { 
        String action = intent.getAction();
       	
		if ("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		// Decided before the playlist field is replaced. The service is updated only if it had
    		// no playlist or was holding the old one.
    		boolean shouldUpdateService = (activity.audioService != null) &&
    			((activity.audioService.getPlaylist() == null) || 
    			    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		// Save the repeat and shuffle modes to apply them to the new playlist
    		RepeatMode savedRepeatMode = activity.getRepeatMode();
    		PlayOrder savedPlayOrder = activity.getShuffleMode();
    		
    		// Take the playlist that the manager loaded.
    		Playlist playlist = Audio138213_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			activity.playlist = playlist;
    			// A track info dialog restored before the playlist was back is made anew and looks it up.
    			if (activity.trackInfoItem != null && activity.loadTask == null) {
    				activity.removeDialog(3);
    				activity.showDialog(3);
    			}
    			
    			// Restore the repeat and shuffle modes
    			activity.playlist.setRepeatMode(savedRepeatMode);
    			activity.playlist.setPlayOrder(savedPlayOrder);
    			
    			activity.syncPlaylist(activity.playlist);

    			activity.refreshList(activity.getListView());
	
    			// Update the mode indicators
    			activity.updateShuffleIndicator(activity.getShuffleMode());
    			activity.updateRepeatIndicator(activity.getRepeatMode());

    			// Save the playlist to disk
    			activity.savePlaylist();
    			if (shouldUpdateService && (activity.audioService != null)) {
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.reloadPlaylist();
    			}
    		
    			// Update the seek bar and status line
    			activity.updateSeekBar();
				// A paused service playing this playlist starts the loading indicator.
				if ((activity.audioService != null) && activity.isPlayingCurrentPlaylist()) {
					if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						if (activity.loadingIndicator != null) {
							activity.loadingIndicator.startBlinking();
						}
					}
				}
    		}
		} else if ("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Falls back to expanding the playlist when no saved one could be loaded.
			activity.expandPlaylist();
		} else if ("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// Same steps as PLAYLIST_LOADED, but without saving.
    		boolean shouldUpdateService = (activity.audioService != null) &&
    			((activity.audioService.getPlaylist() == null) || 
    			    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		// Save the repeat and shuffle modes to apply them to the new playlist
    		RepeatMode savedRepeatMode = activity.getRepeatMode();
    		PlayOrder savedPlayOrder = activity.getShuffleMode();
    		
    		// Take the playlist that the manager expanded.
    		Playlist playlist = Audio138213_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			activity.playlist = playlist;
    			if (activity.trackInfoItem != null && activity.loadTask == null) {
    				activity.removeDialog(3);
    				activity.showDialog(3);
    			}
    			
    			// Restore the repeat and shuffle modes after playlist expansion
    			activity.playlist.setRepeatMode(savedRepeatMode);
    			activity.playlist.setPlayOrder(savedPlayOrder);
    			
    			activity.syncPlaylist(activity.playlist);

    			activity.refreshList(activity.getListView());
	
    			// Update the mode indicators
    			activity.updateShuffleIndicator(activity.getShuffleMode());
    			activity.updateRepeatIndicator(activity.getRepeatMode());

    			if (shouldUpdateService && (activity.audioService != null)) {
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.reloadPlaylist();
    			}
    		}

    		// Turn off the progress indicator.
    		activity.hideRefreshProgress();
		} else if ("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do.
		} 
		else if ("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on an unknown status. Only ERROR_EXPANDING hides the progress
				// indicator.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
