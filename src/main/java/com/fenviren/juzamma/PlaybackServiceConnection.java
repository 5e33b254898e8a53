package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, stores the service and syncs the service's playlist with the activity's.
 */
final class PlaybackServiceConnection
    implements ServiceConnection
{

    final Audio138210 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.audioServiceBound = true;
        activity.updateSeekBar();
        Audio138210.access$4000();
        if(activity.audioService.getState() == PlaybackState.Paused)
            Audio138210.access$6800(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty service takes this activity's playlist. A matching one replaces the
            // activity's copy so both use the service's instance, and the adapter is pointed at
            // it. Any other playlist in the service is left alone.
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.applyMode(Audio138210.access$4800());
            } else
            if(activity.playlist.matches(servicePlaylist))
            {
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.applyMode(Audio138210.access$4800());
                Audio138210.access$4800();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            Audio138210.access$4800();
            // The initial selection runs only after the playlist sync above.
            if(activity.initialSelectPending)
            {
                Audio138210.access$7600(activity);
                Audio138210.access$7700(activity);
            }
        }
        Audio138210.access$7100(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the bound flag is cleared. audioService keeps its last reference.
        activity.audioServiceBound = false;
    }

    PlaybackServiceConnection(Audio138210 audio)
    {
        activity = audio;
    }
}
