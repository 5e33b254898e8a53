package com.fenviren.juzamma;

/**
 * Passes a loaded track to the owner and keeps the stream address only for certain errors.
 */
final class TrackLoadListener implements LoadCallback2 {
    final Audio138213 owner;
    final AudioItem item;
    
    TrackLoadListener(Audio138213 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }
    
    public final void onDataLoaded(LoadedTrack loadedTrack) {
        this.owner.showTrackInfo(this.item, loadedTrack);
    }
    
    public final void onLoadError(String url, int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_NO_PAGE store the url in lastErrorHtml; others are ignored.
        switch (errorCode) {
            case MetadataLoader.ERROR_BAD_PAGE:
            case MetadataLoader.ERROR_NO_PAGE: {
                this.owner.lastErrorHtml = url;
                break;
            }
        }
    }
}
