/*
 * Scans the activity's playlist off the UI thread and reconciles the cache service's records with
 * caching settings and the player's state. Stale downloaded flags are cleared; with a player
 * service, queued items may be downloaded, old PLAYING or STREAMING states become STOPPED, and the
 * current track gets its live state. The boolean returned by doInBackground tells onPostExecute
 * whether to refresh the list, which it skips once cancelled. The activity field has to be
 * assigned before execute, since it is used unchecked.
 */
package com.fenviren.juzamma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt2 extends AsyncTask {
	Audio138205 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean hasChanges = false;

		// A missing playlist or cache service means no work and a false result.
		if ((activity.playlist != null) && (activity.audioCacheService != null)) {
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				Playlist currentPlaylist = activity.audioService.getPlaylist();
				boolean playlistActive = activity.playlist.isSamePlaylist(currentPlaylist);
				AudioItem currentItem;
				// If the service plays another playlist, an empty item is used as current; it
				// cannot matter because every use of isCurrentItem also needs playlistActive.
				if (playlistActive) {
					currentItem = this.activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}

				int count = activity.playlist.size();
				int index = 0;
				// isCancelled is polled per item, so cancelling stops the walk early without
				// undoing earlier writes.
				while (index < count && !this.isCancelled()) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String key = item.getUri();
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								// The cached flag is dropped when caching is off or the file is
								// no longer there.
								if (!cacheEnabled || !activity.isCached(key)) {
									activity.audioCacheService.setDownloaded(key, false);
									hasChanges = true;
								}
							}
							CacheState state = cacheItem.getState();
							if (autoDownload && (state == CacheState.QUEUED)) {
								if (item.isCacheable() && !item.getTrackType().isLocal()) {
									activity.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A track left PLAYING or STREAMING that is not the service's
								// current one is set to STOPPED; e.g. skipping from track 2 to 3
								// moves 2 to STOPPED while 3 is updated below.
								if (!playlistActive || !isCurrentItem) {
									activity.audioCacheService.setState(key, CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}
						// Runs even for items without a cache record, so the current track's state
						// is always written when it plays or pauses; otherwise it is untouched.
						if (playlistActive && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(key, CacheState.STREAMING);
									hasChanges = true;
								} else {
									activity.audioCacheService.setState(key, CacheState.PLAYING);
									hasChanges = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(key, CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
					++index;
				}
			} else {
				// Without the player service only downloaded flags are corrected; no states change
				// and no downloads start.
				int count = activity.playlist.size();
				int index = 0;
				while (index < count && !this.isCancelled()) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String key = item.getUri();
						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded() && (!cacheEnabled || !activity.isCached(key))) {
								activity.audioCacheService.setDownloaded(key, false);
								hasChanges = true;
							}
						}
					}
					++index;
				}
			}
		}

		// Boxed for onPostExecute; a false value means the adapter is not notified.
		Boolean result = new Boolean(hasChanges);
		return result;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean shouldNotify = (Boolean) result;
		// After cancellation the list is never refreshed, even if some records were already
		// changed.
		if (!this.isCancelled() && shouldNotify) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
