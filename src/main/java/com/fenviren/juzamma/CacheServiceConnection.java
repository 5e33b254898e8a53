/*
 * Stores the bound AudioCacheService on the owner when the connection comes up and asks it to load
 * a data file named for that activity. On disconnect the reference is nulled, so CacheRefreshTask
 * sees no service and returns false.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio138213 and loads that activity's own cache file.
 */
final class CacheServiceConnection implements ServiceConnection {
    final Audio138213 owner;
    
    CacheServiceConnection(Audio138213 activity) {
        this.owner = activity;
    }
    
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.owner.cacheService.requestLoad("Audio138213_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className) {
        this.owner.cacheService = null;
    }
}
