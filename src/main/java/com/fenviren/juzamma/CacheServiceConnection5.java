/*
 * Binds the screen to the audio cache service: on connect it stores the service on the activity
 * and asks it to load the screen's own cache file.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5
    implements ServiceConnection
{

    final Audio138202 activity;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw.
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheService.requestLoad("Audio138202_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // The service is dropped, so the screen no longer calls it.
        activity.cacheService = null;
    }

    CacheServiceConnection5(Audio138202 audio)
    {
        activity = audio;
    }
}
