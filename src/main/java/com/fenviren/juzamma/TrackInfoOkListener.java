/*
 * Clears Audio138204's showingTrackInfo flag on a button press; TrackInfoCancelListener clears it
 * on the cancel path, so both ways of closing reset it.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Any button of the track info dialog closes it, so the flag is cleared whichever one was pressed.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio138204 activity;

	TrackInfoOkListener(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
