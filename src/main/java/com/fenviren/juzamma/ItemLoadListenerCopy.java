package com.fenviren.juzamma;

/**
 * Receives load results for one item and hands the metadata to the activity.
 */
final class ItemLoadListenerCopy
    implements LoadCallback2
{

    final Audio138202 activity;
    final AudioItem item;

    @Override
    public final void onDataLoaded(LoadedTrack loadedTrack)
    {
        Audio138202.applyTrackInfoFor(activity, item, loadedTrack);
    }

    @Override
    public final void onLoadError(String source, int errorCode)
    {
        switch(errorCode)
        {
        // Codes -3 and -1 record the failing source on the activity. Every other code is ignored.
        case -3:
        case -1:
            activity.lastBadHtml = source;
            break;

        default:
            break;
        }
    }

    ItemLoadListenerCopy(Audio138202 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
