/*
 * Binds the screen to the audio service and syncs the two playlists on connect. The service takes
 * the screen's playlist when it has none, or the screen adopts the service's copy when both are
 * the same playlist, and the adapter is then pointed at it. A pending restore then refreshes the
 * list view. The playback UI is updated before and after the sync. Disconnect only clears
 * serviceConnected and keeps the service reference.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection
    implements ServiceConnection
{

    final Audio138202 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceConnected = true;
        activity.updatePlaybackUi();
        Audio138202.updateIndicators(activity);
        if(activity.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio138202.showIndicator(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reloadPlaylist();
            } else
            if(activity.playlist.isSamePlaylist(servicePlaylist))
            {
                // Adopting the service's object keeps screen and service on one playlist instance.
                activity.playlist = servicePlaylist;
                activity.audioService.reloadPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            if(activity.pendingRestore)
                Audio138202.refreshListFor(activity, activity.getListView());
        }
        activity.updatePlaybackUi();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceConnected = false;
    }

    PlaybackServiceConnection(Audio138202 audio)
    {
        activity = audio;
    }
}
