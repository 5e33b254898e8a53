package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5
    implements ServiceConnection
{

    final Audio138210 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheServiceBound = true;
        // Cache state is loaded from the same fixed file each time the service binds.
        activity.audioCacheService.requestLoad("Audio138210_cache.dat");
        Audio138210.access$4800();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // The bound flag is cleared before access$7800 runs.
        activity.cacheServiceBound = false;
        Audio138210.access$7800(activity);
        Audio138210.access$4800();
    }

    CacheServiceConnection5(Audio138210 audio)
    {
        activity = audio;
    }
}
