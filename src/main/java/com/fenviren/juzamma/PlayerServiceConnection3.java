/*
 * Hooks Audio138205 up to the playback service. On connect it stores the service, refreshes seek
 * bar and mode indicators, and starts the time blink if playback is paused. It then reconciles
 * playlists: a non-empty service playlist matching the activity's replaces the activity copy,
 * while an empty or missing one is replaced by the activity's. On disconnect only serviceConnected
 * is cleared and the service reference stays.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
	final Audio138205 activity;

	PlayerServiceConnection3(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();
		activity.updateModeIndicators();
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			activity.startTimeBlinking();
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			if (playlist != null && playlist.size() != 0) {
				// A non-empty service playlist that differs is left alone, so the service keeps it
				// and the activity keeps its own.
				if (activity.playlist.isSamePlaylist(playlist)) {
					activity.playlist = playlist;
					activity.audioService.reloadPlaylist();
					activity.audioService.setPlayOrder(activity.getPlaylistMode());
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reloadPlaylist();
				activity.audioService.setPlayOrder(activity.getPlaylistMode());
			}
			if (activity.needsSelectionRestore) {
				activity.refreshList(activity.getListView());
			}
		}
		activity.updateSeekBar();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceConnected = false;
	}
}
