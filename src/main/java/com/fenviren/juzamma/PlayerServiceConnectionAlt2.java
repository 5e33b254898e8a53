/*
 * Hooks Audio138204 up to the playback service. On connect it stores the service, raises
 * serviceBound, syncs the seek bar and starts the time blink when playback is paused. Playlists
 * are then reconciled: a matching non-empty service playlist replaces the activity's copy and is
 * reloaded with the activity's play order. The seek bar is synced again at the end. On disconnect
 * only serviceBound is cleared; audioService keeps its last value.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnectionAlt2 implements ServiceConnection {
	final Audio138204 activity;

	PlayerServiceConnectionAlt2(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		android.app.Service serviceObj = binder.getService();
		AudioService audioService = (AudioService) serviceObj;
		activity.audioService = audioService;
		activity.serviceBound = true;
		activity.syncSeekBar();
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			activity.startTimeBlinking();
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			if (playlist != null && playlist.size() != 0) {
				// A non-empty service playlist that is not the same one is left untouched, and the
				// list adapter keeps the activity's playlist.
				if (activity.playlist.isSamePlaylist(playlist)) {
					activity.playlist = playlist;
					activity.audioService.reloadPlaylist();
					activity.audioService.setPlayOrder(activity.getPlaylistMode());
					ListAdapter adapter = activity.getListAdapter();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
			} else {
				// An empty or absent service playlist is replaced by the activity's, then reloaded
				// and given the activity's play order.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reloadPlaylist();
				activity.audioService.setPlayOrder(activity.getPlaylistMode());
			}
			// The list is bound again only after the playlist is settled, and only when flagged.
			if (activity.needsReload) {
				activity.bindListAdapter(activity.getListView());
			}
		}
		activity.syncSeekBar();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}
}
