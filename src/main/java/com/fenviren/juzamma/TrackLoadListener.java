package com.fenviren.juzamma;

/**
 * Passes a loaded track to the owner and keeps error text only for certain codes.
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
    
    public final void onLoadError(String html, int errorCode) {
        final String value = "onError: " + errorCode + " for: " + html;
        // Only codes -3 and -1 store the html in lastErrorHtml; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.owner.lastErrorHtml = html;
                break;
            }
        }
    }
}
