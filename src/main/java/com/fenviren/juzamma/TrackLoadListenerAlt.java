/*
 * Load callback for an Audio138199 activity. A loaded track goes to postTrackInfo together with
 * the item captured at construction. On error, only the bad-page and no-page codes keep the url in
 * lastErrorHtml, and any other code is ignored.
 */
package com.fenviren.juzamma;

final class TrackLoadListenerAlt implements LoadCallback2 {
    final Audio138199 owner;
    final AudioItem item;
    
    TrackLoadListenerAlt(Audio138199 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void onDataLoaded(LoadedTrack loadedTrack) {
        this.owner.postTrackInfo(this.item, loadedTrack);
    }
    
    public final void onLoadError(String url, int errorCode) {
        // Only a bad or missing status page stores the url in lastErrorHtml.
        switch (errorCode) {
            case MetadataLoader.ERROR_BAD_PAGE:
            case MetadataLoader.ERROR_NO_PAGE: {
                this.owner.lastErrorHtml = url;
                break;
            }
        }
    }
}
