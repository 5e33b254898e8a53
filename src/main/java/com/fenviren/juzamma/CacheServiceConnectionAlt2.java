package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {
	final Audio138209 activity;

	CacheServiceConnectionAlt2(Audio138209 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		android.app.Service serviceObj = binder.getService();
		AudioCacheService cacheService = (AudioCacheService) serviceObj;
		activity.audioCacheService = cacheService;
		// Marked bound before the cache file is requested. The file name is specific to this
		// activity.
		activity.bound = true;
		activity.audioCacheService.requestLoad("Audio138209_cache.dat");
		Audio138209 activity2 = activity;
		Audio138209.getSavedPosition();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// On disconnect only the flag clears; audioCacheService itself is not reset here.
		activity.bound = false;
		Audio138209.onServiceLost(activity);
		Audio138209 activity2 = activity;
		Audio138209.getSavedPosition();
	}
}
