/*
 * Stops Audio138204's lookup with cancel(true), which lets AsyncTask interrupt the worker thread
 * and skip onPostExecute, so no result reaches the screen later.
 */
package com.fenviren.juzamma;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" progress cancels the lookup, drops the pending item and
 * removes dialog 3. Does nothing unless a lookup task exists.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio138204 activity;

	TrackInfoProgressCancelListener(Audio138204 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.pendingItem = null;
			activity.removeDialog(3);
		}
	}
}
