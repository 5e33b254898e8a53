/*
 * AudioCacheMap.setState calls it only when an entry's state actually changes.
 */
package com.fenviren.juzamma;

/**
 * Told by an AudioCache when an entry's state changes.
 */
public interface CacheListener {
    void onStateChanged(String srcUri, CacheState state);
}
