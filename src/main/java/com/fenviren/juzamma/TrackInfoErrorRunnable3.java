package com.fenviren.juzamma;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
	final Audio138205 activity;

	TrackInfoErrorRunnable3(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows a long toast; the track info dialog is not opened.
		activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
