/*
 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED take the new playlist from the
 * manager's static getCurrentPlaylist, give it the repeat and play order the user has saved, hand
 * it to the audio service and the list, and refresh the mode indicators. Only LOADED also saves it
 * and restarts the paused-time blink, while only EXPANDED hides the refresh progress. NOT_LOADED
 * asks the activity to expand the playlist instead, and an ERROR hides the progress when expansion
 * failed.
 */
package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <code>PlaylistManagerReceiver</code> responds to broadcasts from
 * {@link Audio138205_PlaylistManager}.
 */
public class Audio138205$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist, dialogs and views each broadcast updates.
     */
    final Audio138205 activity;

    /**
     * Creates a broadcast receiver.
     * @param activity the <code>Audio138205</code> instance receiving intents.
     */
    public Audio138205$PlaylistManagerReceiver(Audio138205 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist is replaced: true when the service has no playlist or
            // holds the old one, in which case it is given the new one further down.
            boolean audioServiceIsPlayingPlaylist = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // Read from the saved preferences before the swap and written onto the new playlist,
            // so it follows the user's current choices rather than the modes it was stored with.
            RepeatMode oldRepeat = activity.getRepeatMode();
            PlayOrder oldPlayOrder = activity.getPlaylistMode();

            // A null result leaves the activity's playlist and views as they were.
            Playlist newPlaylist = Audio138205_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // A track info dialog restored before the playlist was back is made anew and looks it up.
                if (activity.pendingTrackInfoItem != null && activity.currentLoadTask == null) {
                    activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
                    activity.showDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
                }

                // Copy the repeat/shuffle modes.
                activity.playlist.setRepeatMode(oldRepeat);
                activity.playlist.setPlayOrder(oldPlayOrder);

                // When the service plays the same playlist, syncServicePlaylist keeps the
                // service's current track selected in the new list.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();
                // Writes the loaded playlist back with the copied modes.
                activity.savePlaylist();

                if (audioServiceIsPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reloadPlaylist();
                }

                // Update the SeekBar.
                activity.updateSeekBar();

                // Resumes the blinking of the current time when the service is paused on this
                // playlist.
                if (activity.audioService != null && activity.isPlayingPlaylist() &&
                        activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.startTimeBlinking();
                }
            }
        }
        else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There is no saved playlist to load.
            activity.expandPlaylist();
        }
        else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the LOADED branch, except that nothing is saved here; the expansion
            // request from expandPlaylist already asks the manager to save after expanding.
            boolean audioServiceIsPlayingPlaylist = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode oldRepeat = activity.getRepeatMode();
            PlayOrder oldPlayOrder = activity.getPlaylistMode();

            Playlist newPlaylist = Audio138205_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                if (activity.pendingTrackInfoItem != null && activity.currentLoadTask == null) {
                    activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
                    activity.showDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
                }

                // Copy the repeat/shuffle modes.
                activity.playlist.setRepeatMode(oldRepeat);
                activity.playlist.setPlayOrder(oldPlayOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                if (audioServiceIsPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reloadPlaylist();
                }
            }

            // Runs even when no playlist came back, ending the progress shown by expandPlaylist.
            activity.hideRefreshProgress();
        }
        else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on and
                // every other status is ignored.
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
