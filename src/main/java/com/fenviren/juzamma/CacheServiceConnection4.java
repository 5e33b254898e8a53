/*
 * Binds Audio138205 to the audio cache service. On connect it stores the service, raises
 * cacheBound and asks it to load that activity's cache file; on disconnect both are reset.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Audio138205 activity;

	CacheServiceConnection4(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw
		// ClassCastException.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		activity.audioCacheService.requestLoad("Audio138205_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Clears the flag, then drops the service.
		activity.cacheBound = false;
		activity.audioCacheService = null;
	}
}
