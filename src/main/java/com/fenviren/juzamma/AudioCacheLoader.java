/*
 * Loads a saved cache map on the service's single worker thread and answers every load request
 * with exactly one broadcast. The broadcast carries the file name back, so the asker can match the
 * answer to its request. A cancel is recorded on the main thread as soon as it arrives, ahead of
 * the queue, so a load of that file that is still waiting is answered CANCELLED without the file
 * being touched.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file EXTRA_FILENAME, one intent at a time, and
 * broadcasts LOADED with the map, CANCELLED (after a CANCEL for that file) or ERROR. A file not
 * saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_CANCEL = "com.fenviren.juzamma.AudioCacheLoader.action.CANCEL";
    static final String BROADCAST_LOADED = "com.fenviren.juzamma.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.fenviren.juzamma.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.fenviren.juzamma.AudioCacheLoader.broadcast.ERROR";

    /**
     * onStartCommand writes this on the main thread and the worker thread reads it, hence
     * volatile. It holds one name, so a newer CANCEL replaces an older one.
     */
    private volatile String cancelledFileName;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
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
        // A CANCEL has already done its work in onStartCommand and reaches the queue only to be
        // dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR and changes only when the file is read or the load was cancelled. A
        // missing or empty name, or a failed read, therefore all end in ERROR.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        if (fileName != null && fileName.equals(cancelledFileName)) {
            // Clearing the name lets one cancel consume just one load, so the next request for
            // that file is read again.
            cancelledFileName = null;
            broadcast.setAction(BROADCAST_CANCELLED);
        } else if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cache = null;
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                // A file that was never saved loads as an empty map and counts as LOADED.
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cache != null) {
                broadcast.setAction(BROADCAST_LOADED);
                broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
            }
        }
        // With DEFAULT added, only receivers whose filters list CATEGORY_DEFAULT match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back with every outcome, even when it is null.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
