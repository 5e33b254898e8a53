/*
 * Runs a file deletion on AsyncTask's background thread and passes the outcome to a DeleteCallback
 * on the UI thread.
 */
package com.fenviren.juzamma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, checks that it is gone and tells its
 * callback.
 */
final class FileCheckTask extends AsyncTask {
    final DeleteCallback callback;

    FileCheckTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        File file = new File((String) params[0]);
        // delete()'s own result is ignored and the existence check below decides instead, so a
        // file that was already missing counts as deleted.
        file.delete();
        return Boolean.valueOf(!file.exists());
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Unboxes the Boolean from doInBackground; this runs on the UI thread.
        callback.onFileChecked((Boolean) result);
    }
}
