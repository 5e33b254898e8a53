/*
 * Applies results from the playlist manager service to an Audio138202 activity. A loaded or
 * expanded playlist replaces the activity's playlist, takes the stored repeat and shuffle modes,
 * is synced with the playback service and is redrawn. A missing saved playlist triggers expansion,
 * and expansion results or expansion errors take down the refresh progress.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138202$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio138202 activity;

	public Audio138202$PlaylistManagerReceiver(Audio138202 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// needReload is true only with a bound service whose playlist is null or is the same
			// playlist as the current one, so audioService is non-null wherever needReload is
			// used.
			boolean needReload = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist
								.isSamePlaylist(activity.playlist)) {
					needReload = true;
				}
			}
			// The modes come from the shared preferences and are read before the playlist is
			// swapped, then applied to the new one.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio138202_PlaylistManager
					.getCurrentPlaylist();
			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				// A track info dialog restored before the playlist was back is made anew and looks it up.
				if (activity.pendingTrackItem != null && activity.trackInfoLoader == null) {
					activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
					activity.showDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
				}
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				// Syncing runs before the list redraw, so it first copies the service's current
				// index and playback state into the new playlist.
				Audio138202.syncServicePlaylist(activity, activity.playlist);
				Audio138202.refreshListFor(activity, activity.getListView());
				Audio138202.updateIndicators(activity);
				// Only the load path saves the playlist back here; the expansion request already
				// asks the manager to save after expanding.
				activity.savePlaylist();
				if (needReload) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reloadPlaylist();
				}
				activity.updatePlaybackUi();
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService
								.getPlaybackState() == PlaybackState.Paused) {
					// A paused service playing this playlist restarts the blinking indicator,
					// which the UI refresh above does not touch.
					Audio138202.showIndicator(activity);
				}
			}
		} else if ("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no saved playlist to load, the playlist is rebuilt from the resource arrays by
			// expansion.
			activity.expandPlaylist();
		} else if ("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean needReload = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist
								.isSamePlaylist(activity.playlist)) {
					needReload = true;
				}
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio138202_PlaylistManager
					.getCurrentPlaylist();
			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				if (activity.pendingTrackItem != null && activity.trackInfoLoader == null) {
					activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
					activity.showDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
				}
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				Audio138202.syncServicePlaylist(activity, activity.playlist);
				Audio138202.refreshListFor(activity, activity.getListView());
				Audio138202.updateIndicators(activity);
				if (needReload) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reloadPlaylist();
				}
			}
			// Progress is hidden even when the manager has no current playlist.
			activity.hideRefreshProgress();
		} else if ("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws if the status names no PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus managerStatus = PlaylistStatus.valueOf(statusString);
				switch (managerStatus) {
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
