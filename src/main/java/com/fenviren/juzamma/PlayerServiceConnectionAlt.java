/*
 * Binds an Audio138199 activity to the player service. On connect it stores the AudioService, sets
 * serviceConnected, refreshes the seek bar and mode indicators, and starts the time blink when
 * playback is paused. It then pushes the activity's playlist to an empty service, or adopts the
 * service's copy when both hold the same playlist with different contents. Disconnect only clears
 * serviceConnected.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt implements ServiceConnection {
    final Audio138199 owner;
    
    PlayerServiceConnectionAlt(Audio138199 activity) {
        this.owner = activity;
    }
    
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.owner.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.owner.serviceConnected = true;
        
        this.owner.updateSeekBar();
        
        this.owner.updateModeIndicators();
        
        if (this.owner.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.owner.startTimeBlinking();
        }
        
        if (this.owner.playlist != null && this.owner.audioService != null) {
            final Playlist serviceList = this.owner.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's list and then
            // reloaded.
            if (serviceList == null || serviceList.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.reloadPlaylist();
            } else if (this.owner.playlist.isSamePlaylist(serviceList) && !this.owner.playlist.isEqualTo(serviceList)) {
                this.owner.playlist = serviceList;
                this.owner.audioService.reloadPlaylist();
                final PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            
            // A refresh deferred until the service connected runs now.
            if (this.owner.pendingRefresh) {
                this.owner.refreshList(this.owner.getListView());
            }
        }
        
        // The seek bar is updated again after a possible playlist swap.
        this.owner.updateSeekBar();
    }
    
    public final void onServiceDisconnected(ComponentName className) {
        this.owner.serviceConnected = false;
    }
}
