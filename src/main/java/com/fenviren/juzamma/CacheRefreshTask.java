/*
 * Reconciles an Audio138213 playlist with the cache service on a background thread. It clears
 * downloaded flags whose files are no longer kept and starts queued downloads when auto-download
 * is on. It also sets each item's cache state to match what the audio service is doing.
 * doInBackground returns whether any entry was rewritten, and onPostExecute then refreshes the
 * list adapter on the UI thread. Both loops stop early once the task is cancelled.
 */
package com.fenviren.juzamma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Never assigned here, so it must be set before execute; doInBackground reads its playlist and
     * services from the worker thread.
     */
    Audio138213 owner;
    
    protected final Object doInBackground(Object[] array) {
        if (this.owner.playlist == null || this.owner.cacheService == null) {
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false and no adapter refresh follows.
            return new Boolean(false);
        }
        boolean changed = false;
        final boolean keepCached = CacheSettings.isCacheEnabled();
        final boolean autoCache = CacheSettings.isAutoDownloadEnabled();
        if (this.owner.audioService != null) {
            // An item only counts as current if the service holds this same playlist; otherwise an
            // empty item is used, so no entry matches.
            final boolean matches = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
            final AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
            for (int i = 0, size = this.owner.playlist.size(); i < size && !this.isCancelled(); ++i) {
                final AudioItem item = this.owner.playlist.getItem(i);
                if (item != null) {
                    final String id = item.getUri();
                    final boolean isCurrent = item.isSameAs(currentItem);
                    if (this.owner.cacheService.hasItem(id)) {
                        final CacheItem cacheItem = this.owner.cacheService.getItem(id);
                        if (cacheItem.isDownloaded()) {
                            // A downloaded flag is cleared unless keepCached is on and its file is
                            // in the cache.
                            if (!keepCached || !this.owner.isCached(id)) {
                                this.owner.cacheService.setDownloaded(id, false);
                                changed = true;
                            }
                        }
                        final CacheState state = cacheItem.getState();
                        // With autoCache on, queued items start downloading only if they are
                        // cacheable and their source is not local.
                        if (autoCache && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                this.owner.cacheService.startDownload(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!matches || !isCurrent)) {
                            this.owner.cacheService.setState(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's state is then rewritten from the service: STREAMING or
                    // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                    // state set above. This step runs whether or not hasItem was true.
                    if (matches && isCurrent) {
                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                this.owner.cacheService.setState(id, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.owner.cacheService.setState(id, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.owner.audioService.isPaused()) {
                            this.owner.cacheService.setState(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no audio service, no item can be current, so only stale downloaded flags are
            // cleared.
            for (int j = 0, size2 = this.owner.playlist.size(); j < size2 && !this.isCancelled(); ++j) {
                final AudioItem item3 = this.owner.playlist.getItem(j);
                if (item3 != null) {
                    final String id2 = item3.getUri();
                    if (this.owner.cacheService.hasItem(id2) && this.owner.cacheService.getItem(id2).isDownloaded() && (!keepCached || !this.owner.isCached(id2))) {
                        this.owner.cacheService.setDownloaded(id2, false);
                        changed = true;
                    }
                }
            }
        }
        // changed is set whenever setState or setDownloaded is called, even if the value written
        // equals the old one.
        return new Boolean(changed);
    }
    
    protected final void onCancelled() {
    }
    
    protected final void onPostExecute(Object result) {
        final Boolean b = (Boolean)result;
        // A cancelled task skips the adapter refresh even if entries changed.
        if (!this.isCancelled() && b) {
            final BaseAdapter baseAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
