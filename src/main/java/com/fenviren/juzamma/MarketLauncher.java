/*
 * Helpers for opening store links. The device checks read Build.MANUFACTURER, the app id is cut
 * out of a link's query, and launchLink falls back to a second link when no activity handles the
 * first.
 */
package com.fenviren.juzamma;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens a store link in the device's store app, or in the browser when no app takes it.
 */
final class MarketLauncher {
	private MarketLauncher() {
	}

	static boolean isAmazonDevice() {
		// The comparison ignores case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Samsung's store comes with Samsung's devices. */
	static boolean isSamsungAppsInstalled() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The package name after "id=" in a link such as details?id=PACKAGE, or "" when it has none. */
	static String extractAppId(String link) {
		// Uses the first "id=" anywhere in the link, and the id runs to the next '&' or to the
		// end; for example details?id=com.x.y&hl=en gives com.x.y.
		int start = link.indexOf("id=");
		if (start < 0) return "";
		int end = link.indexOf('&', start);
		return link.substring(start + 3, end < 0 ? link.length() : end);
	}

	/** The Samsung store's link to the app the link names, or null when it names none. */
	static String getSamsungAppsLink(Context context, String link) {
		String appId = extractAppId(link);
		return appId.length() == 0 ? null : "samsungapps://ProductDetail/" + appId;
	}

	static void launchLink(Context context, String link, String webLink) {
		try {
			context.startActivity(viewIntent(link));
		} catch (ActivityNotFoundException e) {
			// The fallback is not wrapped in a try, so when nothing handles webLink either,
			// ActivityNotFoundException reaches the caller.
			context.startActivity(viewIntent(webLink));
		}
	}

	private static Intent viewIntent(String link) {
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the view.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
