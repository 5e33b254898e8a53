/*
 * Clears Audio138204's showingTrackInfo flag when the track info dialog is cancelled, such as by
 * the back key, rather than closed by a button.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears the flag that its openers set to true.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio138204 activity;

	TrackInfoCancelListener(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
