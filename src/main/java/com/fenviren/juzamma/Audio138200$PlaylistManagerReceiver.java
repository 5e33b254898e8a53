/*
 * Applies the results of Audio138200_PlaylistManager to the activity. Loaded and expanded
 * playlists are taken from the manager's static current-playlist slot, given the stored repeat
 * mode and play order, synced into the service and shown in the list. A failed load triggers an
 * expand instead. Only the loaded path saves the playlist back, and the expand and expand-error
 * paths clear the refresh progress.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast listener for the playlist manager
public class Audio138200$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio138200 activity;
	
	public Audio138200$PlaylistManagerReceiver(Audio138200 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced, so it tests the service's
			// list against the old playlist: the service gets the new list only if it has none or
			// was playing this one.
			boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes come from preferences rather than from the incoming playlist, so the
			// user's last choice overrides whatever the manager loaded.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			// Replace the old playlist, resetting playback modes from the last-stored values
			Playlist newPlaylist = Audio138200_PlaylistManager.getCurrentPlaylist();
			// An empty slot leaves the activity as it was, with no save and no service update.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				// A track info dialog restored before the playlist was back is made anew and looks it up.
				if (activity.pendingTrackItem != null && activity.trackInfoTask == null) {
					activity.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
					activity.showDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
				}
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				// Now that we have the playlist, show it
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				
				// Store the current playlist and mode options
				activity.savePlaylist();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reloadPlaylist();
				}					
				activity.updateSeekBar();
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlaybackState() == PlaybackState.Paused) {
					activity.startProgressIndicator();
				}
			}
		}
		else if ("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved playlist could be loaded, it is rebuilt from the resource arrays by
			// expanding.
			activity.expandPlaylist();
		}
		else if ("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			// Replace the old playlist, resetting playback modes from the last-stored values
			Playlist newPlaylist = Audio138200_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				if (activity.pendingTrackItem != null && activity.trackInfoTask == null) {
					activity.removeDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
					activity.showDialog(Audio138200.DIALOG_GETTING_TRACK_INFO);
				}
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				// Now that we have the playlist, show it
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reloadPlaylist();
				}					
			}
			// This runs even when the slot was empty, so the refresh spinner does not remain after
			// an expand result.
			activity.hideRefreshProgress();
		}
		else if ("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		}
		else if ("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
			if (message != null) {
				// The STATUS extra must name a PlaylistStatus constant for valueOf; of all
				// statuses, only ERROR_EXPANDING acts.
				PlaylistStatus playlistStatusMessage = PlaylistStatus.valueOf(message);
				switch (playlistStatusMessage) {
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
