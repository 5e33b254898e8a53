package com.fenviren.juzamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Audio138208 activity;

	CacheServiceConnection4(Audio138208 activity) {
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
		activity.audioCacheService.requestLoad("Audio138208_cache.dat");
		Audio138208 activity2 = activity;
		Audio138208.getSavedPosition();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// On disconnect only the flag clears; audioCacheService itself is not reset here.
		activity.bound = false;
		Audio138208.onServiceLost(activity);
		Audio138208 activity2 = activity;
		Audio138208.getSavedPosition();
	}
}
