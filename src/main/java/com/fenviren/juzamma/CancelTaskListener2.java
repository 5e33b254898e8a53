package com.fenviren.juzamma;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Audio138205 activity;

	CancelTaskListener2(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling with interrupt also clears track info and loading state and closes the
		// progress dialog; a no-op with no pending task.
		if (activity.currentLoadTask != null) {
			activity.currentLoadTask.cancel(true);
			activity.pendingTrackInfoItem = null;
			activity.currentLoadTask = null;
			activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		}
	}
}
