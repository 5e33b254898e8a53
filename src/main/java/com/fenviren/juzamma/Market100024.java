/*
 * Opens the store link held in a string resource, choosing Amazon, Samsung or Play Store addresses
 * by device checks made in that order.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.widget.Toast;

public class Market100024 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market100024_sublink);
		if (MarketLauncher.isAmazonDevice()) {
			String myapp = MarketLauncher.extractAppId(link);
			if (myapp.length() > 0) MarketLauncher.launchLink(context, "amzn://apps/" + myapp, "http://www.amazon.com/gp/mas/dl/" + myapp);
			else Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketLauncher.isSamsungAppsInstalled()) {
			String samsungLink = MarketLauncher.getSamsungAppsLink(context, link);
			// A null or empty Samsung link launches nothing and, unlike the Amazon branch, shows
			// no message.
			if (samsungLink != null && !samsungLink.equals("")) MarketLauncher.launchLink(context, samsungLink, samsungLink);
		} else {
			MarketLauncher.launchLink(context,
					"market://" + link,
					link.startsWith("details?") || link.startsWith("developer?") ? ("http://play.google.com/store/apps/" + link) : ("http://play.google.com/store/" + link));
		}
	}
}
