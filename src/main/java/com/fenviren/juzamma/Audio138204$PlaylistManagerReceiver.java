/*
 * Applies the results that the playlist manager service broadcasts to the activity. LOADED and
 * EXPANDED both take the manager's current playlist as the activity's playlist, reapply the repeat
 * mode and play order stored in preferences, hand the playlist to the audio service, and rebind
 * the list and the two indicators. LOADED also saves the playlist and resyncs the seek bar.
 * EXPANDED hides the refresh spinner. NOT_LOADED starts an expansion, whose EXPANDED broadcast
 * comes back to this receiver, and an ERROR with status ERROR_EXPANDING also hides the spinner.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138204$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio138204 activity;
    
    public Audio138204$PlaylistManagerReceiver(final Audio138204 activity) {
        this.activity = activity;
    }
    
    public void onReceive(final Context context, final Intent intent) {
        // reassignService stays true only when a service exists and either holds no playlist or
        // holds the same playlist as the activity. Only then is the service's playlist replaced at
        // the end.
        boolean reassignService = true;
        final String action = intent.getAction();
        if ("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The test runs against the activity's old playlist, before it is replaced below.
            // Moving it after the replacement would compare the service with the new playlist
            // instead.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                reassignService = false;
            }
            // The modes are read from preferences before the swap so that they override whatever
            // modes the loaded playlist carried.
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlayOrder playlistMode = this.activity.getPlaylistMode();
            final Playlist currentPlaylist = Audio138204_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.activity.playlist = currentPlaylist;
                // A track info dialog restored before the playlist was back is made anew and looks it up.
                if (this.activity.pendingItem != null && this.activity.trackInfoTask == null) {
                    this.activity.removeDialog(3);
                    this.activity.showDialog(3);
                }
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                // At this point activity.playlist is already the new playlist, so
                // syncServicePlaylist compares the service's playlist with it.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Writes the playlist back with the modes just reapplied. savePlaylist also
                // registers it as the manager's current playlist.
                this.activity.savePlaylist();
                if (reassignService) {
                    // audioService cannot be null here, because reassignService is cleared
                    // whenever there is no service.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reloadPlaylist();
                }
                // Resyncing after the playlist change re-enables the seek bar once the service
                // holds this playlist.
                this.activity.syncSeekBar();
                // When the service is paused on this playlist, the current time blinks again
                // after syncSeekBar.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        }
        else if ("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to building the playlist anew from resources.
            this.activity.expandPlaylist();
        }
        else if ("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                reassignService = false;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlayOrder playlistMode = this.activity.getPlaylistMode();
            final Playlist currentPlaylist = Audio138204_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.activity.playlist = currentPlaylist;
                // This is the same rebuild of a restored track info dialog as in the loaded case.
                if (this.activity.pendingItem != null && this.activity.trackInfoTask == null) {
                    this.activity.removeDialog(3);
                    this.activity.showDialog(3);
                }
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (reassignService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reloadPlaylist();
                }
            }
            // The spinner is hidden even when the manager has no current playlist.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a status name that matches no
                // constant. Statuses other than ERROR_EXPANDING change nothing.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
