/*
 * Syncs the cache entries of the activity's playlist with the cache settings and the playback
 * service on a background thread, and reports through a Boolean whether any entry changed. For
 * each item with an entry, it clears the downloaded flag when caching is off or isTrackCached
 * rejects the URL. With auto download on, it starts queued downloads of cacheable, non-local
 * tracks. It sets PLAYING or STREAMING entries that are not the service's current item to STOPPED.
 * The current item then takes its state from the service.
 */
package com.fenviren.juzamma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Async task that syncs cache state with playlist and cache settings.
 */
final class CacheSyncTaskAlt extends AsyncTask {
    /**
     * Set this before executing; every step reads it without a check.
     */
    Audio138200 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            boolean shouldCache = CacheSettings.isCacheEnabled();
            boolean prefetchRequested = CacheSettings.isAutoDownloadEnabled();
            
            if (this.audio.audioService != null) {
                boolean playlistIsCurrent = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                // When the service plays a different playlist, the empty item serves as current;
                // lines below also require playlistIsCurrent, so nothing is treated as current.
                AudioItem currentItem = playlistIsCurrent 
                    ? this.audio.audioService.getCurrentItem() 
                    : AudioItem.empty();
                int itemCount = this.audio.playlist.size();
                
                // Checking isCancelled each pass ends the scan early and keeps earlier changes.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        
                        if (this.audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                            
                            // For example, with caching on and isTrackCached(url) false, a
                            // downloaded entry is reset and changed becomes true.
                            if (cacheItem.isDownloaded() && !(shouldCache && this.audio.isTrackCached(url))) {
                                this.audio.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            
                            CacheState state = cacheItem.getState();
                            // The download call does not set changed, so a started download by
                            // itself triggers no refresh.
                            if (prefetchRequested && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistIsCurrent || !isCurrentItem)) {
                                this.audio.audioCacheService.setState(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        
                        // This also applies to items without a cache entry; the else-if leaves a
                        // current item that is neither playing nor paused unchanged.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setState(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audio.audioCacheService.setState(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setState(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no service there is no current item, so only stale downloaded flags are
                // cleared.
                int itemCount = this.audio.playlist.size();
                
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (this.audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                            if (cacheItem.isDownloaded() && !(shouldCache && this.audio.isTrackCached(url))) {
                                this.audio.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // There is no refresh for a cancelled run, an unchanged result, or a missing adapter.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
