/*
 * Saves the cache map handed in an intent on the service's single worker thread, replacing the
 * file's earlier contents. Each save request is answered with one broadcast carrying the file
 * name. A cancel is noted on the main thread as soon as it arrives, so a save of that file that is
 * still queued is skipped and answered CANCELLED.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the EXTRA_AUDIO_CACHE map to the app's private file EXTRA_FILENAME, one intent at a
 * time, and broadcasts SAVED, CANCELLED (after a CANCEL for that file) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_CANCEL = "com.fenviren.juzamma.AudioCacheSaver.action.CANCEL";
    static final String BROADCAST_SAVED = "com.fenviren.juzamma.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.fenviren.juzamma.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.fenviren.juzamma.AudioCacheSaver.broadcast.ERROR";

    /**
     * onStartCommand sets this on the main thread and the worker thread reads it. It holds one
     * name at a time and is cleared once it has cancelled a save.
     */
    private volatile String cancelledFileName;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = BROADCAST_SAVED;
        // The cancel is checked before the inputs, so a cancelled request is answered CANCELLED
        // even when its map is missing.
        if (fileName != null && fileName.equals(cancelledFileName)) {
            cancelledFileName = null;
            result = BROADCAST_CANCELLED;
        } else if (fileName == null || fileName.length() == 0 || cache == null) {
            result = BROADCAST_ERROR;
        } else {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
                cache.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
