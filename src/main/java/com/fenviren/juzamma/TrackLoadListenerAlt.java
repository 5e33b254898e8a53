package com.fenviren.juzamma;

/**
 * Passes a loaded track to the owner and keeps error text only for certain codes.
 */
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
    
    public final void onLoadError(String html, int errorCode) {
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
