package com.fenviren.juzamma;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio138205 activity;

	TaskCancelListener(Audio138205 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling with interrupt also clears track info and loading state and closes the
		// progress dialog; does nothing while no load task is pending.
		if (activity.currentLoadTask != null) {
			activity.currentLoadTask.cancel(true);
			activity.pendingTrackInfoItem = null;
			activity.currentLoadTask = null;
			activity.removeDialog(Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID);
		}
	}
}
