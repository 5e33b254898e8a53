/*
 * A click on any dialog button, whatever which holds, lowers showingTrackInfo on Audio138205 so
 * track info no longer counts as shown.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class OnClickResetListener implements DialogInterface.OnClickListener {
	final Audio138205 activity;

	OnClickResetListener(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
