package com.fenviren.juzamma;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
	final Audio138205 activity;

	TrackInfoErrorRunnable3(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast; dialog 2 is not opened.
		activity.removeDialog(3);
		int msgResId = R.string.unable_to_get_track_info;
		Toast.makeText(activity, msgResId, Toast.LENGTH_LONG).show();
	}
}
