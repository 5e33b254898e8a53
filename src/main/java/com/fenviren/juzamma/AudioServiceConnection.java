/*
 * Binds the activity to the playback service and reconciles their playlists. On connect it stores
 * the service, marks it bound, and refreshes the seek bar and mode indicators. If the service has
 * no playlist or an empty one, the activity's playlist is pushed to it. If both describe the same
 * playlist, the activity adopts the service's object, so both hold one instance. Disconnect only
 * clears serviceBound and leaves audioService set.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection that initializes audio service when bound.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Audio138200 audio;

    AudioServiceConnection(Audio138200 activity) {
        this.audio = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, so binding a service whose binder is of another
        // type throws ClassCastException here.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        this.audio.updateModeIndicators();
        
        // Check if service was paused
        if (this.audio.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.audio.startProgressIndicator();
        }
        
        // Sync with service playlist
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Service doesn't have playlist yet - send it
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.reloadPlaylist();
                // Play order comes from the screen's current mode, so after each reload the
                // service follows it.
                this.audio.audioService.setPlayOrder(this.audio.getPlaylistMode());
            } else if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopt the service's playlist
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.reloadPlaylist();
                this.audio.audioService.setPlayOrder(this.audio.getPlaylistMode());
                if (this.audio.getListAdapter() != null) {
                    ((PlaylistAdapter) this.audio.getListAdapter()).setPlaylist(servicePlaylist);
                }
            }
            // Apply pending sync
            if (this.audio.needsInitialSync) {
                this.audio.updateListAdapter(this.audio.getListView());
            }
        }
        
        // The seek bar is refreshed again because the playlist may have changed above.
        this.audio.updateSeekBar();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
