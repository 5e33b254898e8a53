package com.fenviren.juzamma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings each playlist item's cache flags and state in line with the player and the cache
 * settings.
 */
final class CacheRefreshTask extends AsyncTask {
    Audio138195 owner;
    
    /**
     * The result is true only if some cache entry was changed; onPostExecute uses it to decide
     * whether to redraw the list.
     */
    protected final Object doInBackground(Object[] array) {
        // Without a playlist or a cache service, the task returns false and touches nothing.
        if (this.owner.playlist == null || this.owner.audioCacheService == null) {
            if (this.owner.playlist != null) {
                final AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            return new Boolean(false);
        }
        boolean b = false;
        final boolean keepCached = CacheSettings.isKeepCached();
        final boolean autoCache = CacheSettings.isAutoCache();
        if (this.owner.audioService != null) {
            // When the service is playing a different playlist, currentItem becomes
            // AudioItem.empty(), so no item here counts as current.
            final boolean matches = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
            final AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
            // The loop checks isCancelled on every pass, so a cancelled task ends early with the
            // changes made so far.
            for (int i = 0, size = this.owner.playlist.size(); i < size && !this.isCancelled(); ++i) {
                final AudioItem item = this.owner.playlist.itemAt(i);
                if (item != null) {
                    final String id = item.getId();
                    final boolean b2 = item.isSameAs(currentItem);
                    if (this.owner.audioCacheService.hasItem(id)) {
                        final CacheItem item2 = this.owner.audioCacheService.getItem(id);
                        if (item2.isDownloaded()) {
                            // A downloaded flag is cleared unless keepCached is on and this is the
                            // current track.
                            if (!keepCached || !Audio138195.isCurrentTrack(this.owner, id)) {
                                this.owner.audioCacheService.setDownloaded(id, false);
                                b = true;
                            }
                        }
                        final CacheState state = item2.getState();
                        // With autoCache on, queued items start downloading only if they are
                        // cacheable and their source is not downloadable.
                        if (autoCache && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getSource().isDownloadable()) {
                                this.owner.audioCacheService.startDownload(item.getId(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!matches || !b2)) {
                            this.owner.audioCacheService.setCacheState(id, CacheState.STOPPED);
                            b = true;
                        }
                    }
                    // The current item's state is then set from the service: STREAMING, PLAYING,
                    // or PAUSED while paused.
                    if (matches && b2) {
                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                this.owner.audioCacheService.setCacheState(id, CacheState.STREAMING);
                                b = true;
                            } else {
                                this.owner.audioCacheService.setCacheState(id, CacheState.PLAYING);
                                b = true;
                            }
                        } else if (this.owner.audioService.isPaused()) {
                            this.owner.audioCacheService.setCacheState(id, CacheState.PAUSED);
                            b = true;
                        }
                    }
                }
            }
        } else {
            // Without an audio service, only downloaded flags are cleared; cache states are left
            // alone.
            for (int j = 0, size2 = this.owner.playlist.size(); j < size2 && !this.isCancelled(); ++j) {
                final AudioItem item3 = this.owner.playlist.itemAt(j);
                if (item3 != null) {
                    final String id2 = item3.getId();
                    if (this.owner.audioCacheService.hasItem(id2) && this.owner.audioCacheService.getItem(id2).isDownloaded() && (!keepCached || !Audio138195.isCurrentTrack(this.owner, id2))) {
                        this.owner.audioCacheService.setDownloaded(id2, false);
                        b = true;
                    }
                }
            }
        }
        return new Boolean(b);
    }
    
    protected final void onCancelled() {
    }
    
    protected final void onPostExecute(Object result) {
        final Boolean b = (Boolean)result;
        // No redraw after cancellation or when nothing changed.
        if (!this.isCancelled() && b) {
            final BaseAdapter baseAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
