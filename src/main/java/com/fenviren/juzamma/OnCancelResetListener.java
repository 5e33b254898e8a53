/*
 * When the dialog it is attached to is cancelled, lowers Audio138205's showingTrackInfo, undoing
 * the flag raised when track info is shown.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

final class OnCancelResetListener implements DialogInterface.OnCancelListener {
	final Audio138205 activity;

	OnCancelResetListener(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
