package com.fenviren.juzamma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric, the host, binds no service by itself: this creates the app's service as the host
 * would and hands its binder to every bindService call with an intent like the given one.
 */
final class HostServices {
	private HostServices() {
	}

	static <T extends Service> T bind(Class<T> type, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}
}
