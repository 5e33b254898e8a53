/*
 * Reconciles the cache service's per-item records with the playlist and current playback on a
 * background thread, then redraws the list if anything changed. doInBackground walks every
 * playlist item and clears download flags where caching is off or the file is no longer cached. It
 * starts queued downloads when auto-download is on, and copies the audio service's playing,
 * streaming or paused state onto the current item, stopping stale ones. It returns a Boolean,
 * which onPostExecute uses to decide whether to call notifyDataSetChanged. The constructor leaves
 * activity unset, so the caller must assign it before execute.
 */
package com.fenviren.juzamma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask
{

    /**
     * Screen whose playlist, services and list adapter the task reads and updates.
     */
    Audio138204 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Set once any cache record is touched; it decides whether the list is redrawn.
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, and the result is
        // false.
        if(activity.playlist != null && activity.cacheService != null)
        {
            // Both settings are read once per run, so a change made during the loop applies on the
            // next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
                // Playback states are copied only when the service plays this same playlist;
                // otherwise AudioItem.empty() is compared, and isCurrent only counts together with
                // samePlaylist.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // isCancelled is checked on each pass, so a cancelled run stops early and returns
                // what changed so far.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        // The item's URI is its key in the cache service.
                        String id = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if(activity.cacheService.hasItem(id))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            // A downloaded entry is marked not downloaded when caching is off or
                            // its file is not in the cache.
                            if(cacheItem.isDownloaded() && !(cacheEnabled && activity.isCached(id)))
                            {
                                activity.cacheService.setDownloaded(id, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With auto-download on, a queued cacheable item that is not local
                            // is started. Local items stay queued.
                            if(autoDownload && state == CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable() && !audioItem.getTrackType().isLocal())
                                    activity.cacheService.startDownload(audioItem.getUri(), false, false);
                            } else
                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A playing or streaming record that is not the current item of
                                // this playlist is stopped, for example after the service moves to
                                // another track.
                                activity.cacheService.setState(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes the service's live state; a service neither
                        // playing nor paused leaves the record as it is.
                        if(samePlaylist && isCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    // changed is set even when the state was already the same, so
                                    // while this playlist plays every run redraws the list.
                                    activity.cacheService.setState(id, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setState(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the audio service only the download flags are checked; playback states
                // are left untouched.
                int count = activity.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if(audioItem != null)
                    {
                        String id = audioItem.getUri();
                        if(activity.cacheService.hasItem(id) && activity.cacheService.getItem(id).isDownloaded() && !(cacheEnabled && activity.isCached(id)))
                        {
                            activity.cacheService.setDownloaded(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    /**
     * Nothing to undo here; a cancelled task does not reach onPostExecute.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // The isCancelled check also covers a cancel that arrives after doInBackground returned.
        if(!isCancelled() && changed.booleanValue())
        {
            // getListAdapter returns null before an adapter is set, and then no redraw happens.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    CacheRefreshTask2()
    {
    }
}
