package com.fenviren.juzamma;

import android.os.AsyncTask;

/**
 * The task that loads what the track info dialog shows. A screen keeps the running one, so that
 * cancelling the progress dialog can cancel it; a cancelled task calls back no more.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
