/*
 * Declares how the rest of the app reads and writes audio cache entries, each keyed by the track's
 * source URI, and where cached files live. AudioCacheMap keeps the cache in memory, and
 * AudioService asks it whether a track can play from a local file.
 */
package com.fenviren.juzamma;

/**
 * The cache of downloaded audio files: one entry per source URI, holding the file's path, the
 * saved play position, the entry's state and whether the file is downloaded.
 */
public interface AudioCache {
    CacheItem getItem(String srcUri);

    // Named getCacheFolder, not getCacheDir, because AudioCacheService is a Context too.
    String getCacheFolder();

    void setListener(CacheListener listener);

    void setPosition(String srcUri, int position);

    void setPositionAndState(String srcUri, int position, CacheState status);

    void setState(String srcUri, CacheState status);

    void setFilePath(String srcUri, String filePath);

    void setDownloaded(String srcUri, boolean downloaded);

    boolean hasItem(String srcUri);

    /**
     * Tells whether the entry is marked downloaded; AudioService checks this before playing the
     * file at getFilePath.
     */
    boolean isCached(String srcUri);

    CacheState getStatus(String srcUri);

    String getFilePath(String srcUri);

    String getTempPath(String srcUri);

    String getDestinationPath(String srcUri);
}
