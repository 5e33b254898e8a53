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
     * Only codes -3 and -1 store the stream location in lastBadHtml. Any other code is ignored,
     * and the field keeps its old value.
     */
    @Override
    public final void onLoadError(String error, int code) {
        String message = "onError: " + code + " for: " + error;
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
