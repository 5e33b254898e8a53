package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5
    implements ServiceConnection
{

    final Audio138204 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheBound = true;
        // Cache state is loaded from the same fixed file each time the service binds.
        activity.cacheService.requestLoad("Audio138204_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // The bound flag is cleared, then the service is dropped.
        activity.cacheBound = false;
        activity.cacheService = null;
    }

    CacheServiceConnection5(Audio138204 audio)
    {
        activity = audio;
    }
}
