/*
 * Makes Robolectric's application act as a host for this app's services. bind creates a service
 * and registers its binder for matching bindService calls, and runStarted plays out the
 * startService calls the app has queued. Both use static state tied to the current Application,
 * which is reset when a new application appears.
 */
package com.fenviren.juzamma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric, the host, binds no service by itself: this creates the app's service as the host
 * would and hands its binder to every bindService call with an intent like the given one.
 */
final class HostServices {
	/**
	 * Services made by bind, keyed by class, so runStarted hands starts to these instances instead
	 * of building new ones.
	 */
	private static final Map<Class<?>, Service> bound = new HashMap<>();
	/**
	 * Intents given to bind, compared with filterEquals to skip bind entries in the started list.
	 */
	private static final List<Intent> binds = new ArrayList<>();
	/**
	 * The Application at the last bind; a different one means the stored instances belong to an
	 * earlier application and are dropped.
	 */
	private static Application boundApp;

	private HostServices() {
	}

	static <T extends Service> T bind(Class<T> type, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(type, intent).create().get();
		if (app != boundApp) clear();
		boundApp = app;
		binds.add(intent);
		// The binder comes from the service's own onBind and is returned for bindService calls
		// with this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		bound.put(type, service);
		return service;
	}

	private static void clear() {
		bound.clear();
		binds.clear();
	}

	private static boolean isBind(Intent intent) {
		for (Intent bind : binds) {
			if (bind.filterEquals(intent)) return true;
		}
		return false;
	}

	/**
	 * Nor does it run the services the app starts: this hands each startService intent so far to
	 * the bound instance of its class, or to a new one, waits until an IntentService's worker has
	 * handled it, and delivers what was broadcast meanwhile; until no start is left.
	 */
	static void runStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (app != boundApp) clear();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (isBind(intent)) continue; // the host lists binds among the starts
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = bound.containsKey(type) ? bound.get(type) : Robolectric.buildService(type, intent).create().get();
			service.onStartCommand(intent, 0, 1);
			// Waits up to 200 times 50 ms, about ten seconds, for an IntentService to stop itself
			// after its worker has handled the start; other services are not waited on.
			for (int i = 0; i < 200 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
