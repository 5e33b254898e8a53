/*
 * Answers every cache setting with a fixed value, so the settings never change while the app runs.
 */
package com.fenviren.juzamma;

import android.os.Environment;

import java.io.File;

/**
 * The app's cache settings. They are fixed: caching is on, downloaded files are kept, queued
 * entries are not downloaded on their own, and files go to the app's folder on the external
 * storage.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }

    static String getCacheFolder() {
        // The path is built from the storage root on each call; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fenviren.juzamma/cache/audio").getPath();
    }
}
