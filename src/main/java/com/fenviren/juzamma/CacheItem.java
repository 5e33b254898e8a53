/*
 * Holds one cache entry's mutable fields, which AudioCacheMap writes directly through package
 * access; outside the package only the flag and state can be read.
 */
package com.fenviren.juzamma;

/**
 * One entry of the audio cache.
 */
public final class CacheItem {
    String filePath = "";
    int position;
    CacheState state = CacheState.NONE;
    boolean downloaded;

    /**
     * A new entry: no file, position 0, state NONE, not downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public CacheState getState() {
        return state;
    }
}
