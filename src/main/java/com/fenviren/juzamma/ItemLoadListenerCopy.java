/*
 * Receives a metadata load result for one playlist item on behalf of the Audio138202 screen:
 * loaded data goes to applyTrackInfoFor with that item, and a bad or missing page error stores the
 * source in lastBadHtml.
 */
package com.fenviren.juzamma;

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
        // A bad or missing status page records the failing source. Every other code is ignored.
        case MetadataLoader.ERROR_BAD_PAGE:
        case MetadataLoader.ERROR_NO_PAGE:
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
