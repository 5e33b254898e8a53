package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to an Audio138195 activity and reconciles the activity's playlist with
 * the one the service already holds.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio138195 owner;
    
    PlayerServiceConnection(Audio138195 activity) {
        this.owner = activity;
    }
    
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The service reference and the connected flag are set first, because every later step
        // here reads owner.audioService.
        this.owner.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.owner.serviceConnected = true;
        
        this.owner.updateTiming();
        
        Audio138195.refreshPlaybackState();
        
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio138195.resumePlayback(this.owner);
        }
        
        // If the service has no playlist, the activity's list is pushed to it; otherwise a
        // differing service list wins and replaces the activity's list and adapter.
        if (this.owner.playlist != null && this.owner.audioService != null) {
            final Playlist serviceList = this.owner.audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.refresh();
                this.owner.audioService.setStartIndex(Audio138195.getStartIndex());
            } else if (this.owner.playlist.differsFrom(serviceList)) {
                this.owner.playlist = serviceList;
                this.owner.audioService.refresh();
                this.owner.audioService.setStartIndex(Audio138195.getStartIndex());
                Audio138195.getStartIndex();
                final PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            
            Audio138195.getStartIndex();
            
            // The saved list and scroll state are restored only after the playlist is settled.
            if (this.owner.pendingRefresh) {
                Audio138195.restoreListState(this.owner);
                Audio138195.restoreScrollPosition(this.owner);
            }
        }
        
        // Runs even when the activity has no playlist.
        Audio138195.onServiceReady(this.owner);
    }
    
    /**
     * Only the flag is cleared; the audioService reference is kept.
     */
    public final void onServiceDisconnected(ComponentName className) {
        this.owner.serviceConnected = false;
    }
}
