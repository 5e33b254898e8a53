package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlayerServiceConnection3 implements ServiceConnection {
	final Audio138208 activity;

	PlayerServiceConnection3(Audio138208 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		android.app.Service serviceObj = binder.getService();
		AudioService audioService = (AudioService) serviceObj;
		// Stored first so every later call in this method reaches the service through the
		// activity.
		activity.audioService = audioService;
		activity.serviceConnected = true;
		activity.updateSeekBar();
		Audio138208.refreshPlaybackState();
		if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
			Audio138208.onPlaybackPaused(activity);
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			// A non-empty service playlist that matches this one is adopted, so the activity,
			// service and adapter share one instance. A non-matching one is left alone.
			if (playlist != null && playlist.size() != 0) {
				if (activity.playlist.matches(playlist)) {
					activity.playlist = playlist;
					activity.audioService.refresh();
					AudioService service2 = activity.audioService;
					service2.setStartPosition(Audio138208.getSavedPosition());
					Audio138208 activity2 = activity;
					Audio138208.getSavedPosition();
					ListAdapter adapter = activity.getListAdapter();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
			} else {
				// The service has no playlist or an empty one, so this activity's playlist is
				// handed to it.
				Playlist active = activity.playlist;
				activity.audioService.setPlaylist(active);
				activity.audioService.refresh();
				AudioService service3 = activity.audioService;
				service3.setStartPosition(Audio138208.getSavedPosition());
			}
			Audio138208 activity3 = activity;
			Audio138208.getSavedPosition();
			// Selection is restored only after the playlist is settled, and only when flagged.
			if (activity.needsSelectionRestore) {
				Audio138208.restoreSelection(activity);
				Audio138208.restoreListState(activity);
			}
		}
		// Runs on every connect, even when there is no playlist.
		Audio138208.onConnectionFinished(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService still holds its reference.
		activity.serviceConnected = false;
	}
}
