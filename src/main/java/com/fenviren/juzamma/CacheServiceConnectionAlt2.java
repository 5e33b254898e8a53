/*
 * Connects Audio138204 to the audio cache service. On connect the service is stored in
 * cacheService, cacheBound is raised and the activity's own cache file is requested; on disconnect
 * both are reset.
 */
package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {
	final Audio138204 activity;

	CacheServiceConnectionAlt2(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The casts assume a ServiceBinder whose service is an AudioCacheService; any other binder
		// throws ClassCastException.
		ServiceBinder binder = (ServiceBinder) service;
		android.app.Service serviceObj = binder.getService();
		AudioCacheService cacheService = (AudioCacheService) serviceObj;
		activity.cacheService = cacheService;
		activity.cacheBound = true;
		activity.cacheService.requestLoad("Audio138204_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// On disconnect the flag clears, then the service is dropped.
		activity.cacheBound = false;
		activity.cacheService = null;
	}
}
