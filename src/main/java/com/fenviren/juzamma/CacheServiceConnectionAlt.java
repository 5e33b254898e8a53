/*
 * Connects an Audio138199 activity to the cache service. On connect it stores the service, sets
 * cacheBound and asks the service to load that activity's own cache file; on disconnect it clears
 * both. The binder must be a ServiceBinder, or the cast fails.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Audio138199 owner;
    
    CacheServiceConnectionAlt(Audio138199 activity) {
        this.owner = activity;
    }
    
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.owner.cacheBound = true;
        this.owner.audioCacheService.requestLoad("Audio138199_cache.dat");
        
    }
    
    public final void onServiceDisconnected(ComponentName className) {
        // Clears the flag, then drops the service.
        this.owner.cacheBound = false;
        this.owner.audioCacheService = null;
    }
}
