package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for the audio cache service.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio138200 audio;

    CacheServiceConnection2(Audio138200 activity) {
        this.audio = activity;
    }

    /**
     * cacheBound follows the binding: true on connect, false on disconnect, where cached state
     * is also cleared.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheBound = true;
        // Asks the service to load state stored under this file name as soon as it binds.
        this.audio.audioCacheService.requestLoad("Audio138200_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheBound = false;
        this.audio.audioCacheService = null;
    }
}
