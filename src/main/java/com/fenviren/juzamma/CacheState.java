/*
 * Lists the states an audio cache entry passes through, from download to playback.
 */
package com.fenviren.juzamma;

/**
 * The state of an entry in the audio cache: its download and its playback.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
