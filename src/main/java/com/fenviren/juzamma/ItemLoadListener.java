/*
 * Receives a metadata load result for one playlist item on behalf of the Audio138204 screen:
 * loaded data goes to showTrackMetadata with that item, and a bad or missing page error stores the
 * source in lastHtml.
 */
package com.fenviren.juzamma;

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
        switch(errorCode)
        {
        // A bad or missing status page records the failing source. Every other code is ignored.
        case MetadataLoader.ERROR_BAD_PAGE:
        case MetadataLoader.ERROR_NO_PAGE:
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
