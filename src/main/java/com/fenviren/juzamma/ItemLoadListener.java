package com.fenviren.juzamma;

/**
 * Receives load results for one item and hands the metadata to the activity.
 */
final class ItemLoadListener
    implements LoadCallback2
{

    final Audio138204 activity;
    final AudioItem item;

    @Override
    public final void onDataLoaded(LoadedTrack trackMetadata)
    {
        activity.showTrackMetadata(item, trackMetadata);
    }

    @Override
    public final void onLoadError(String source, int errorCode)
    {
        String message = "onError: " + errorCode + " for: " + source;
        switch(errorCode)
        {
        // Codes -3 and -1 record the failing source on the activity. Every other code is ignored.
        case -3:
        case -1:
            activity.lastHtml = source;
            break;

        default:
            break;
        }
    }

    ItemLoadListener(Audio138204 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
