package com.fenviren.juzamma;

/**
 * Listener for track load results and errors.
 */
final class AudioErrorListener implements LoadCallback2 {
    final Audio138200 audio;
    final AudioItem item;

    AudioErrorListener(Audio138200 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(LoadedTrack result) {
        this.audio.postTrackInfo(this.item, result);
    }

    /**
     * Only ERROR_BAD_PAGE and ERROR_NO_PAGE store the stream location in lastBadHtml. Any other code is ignored,
     * and the field keeps its old value.
     */
    @Override
    public final void onLoadError(String url, int code) {
        switch (code) {
            case MetadataLoader.ERROR_BAD_PAGE:
            case MetadataLoader.ERROR_NO_PAGE:
                this.audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
