package com.fenviren.juzamma;

/**
 * Shows the track info dialog for loaded metadata after removing dialog 3, with the info scrolled
 * to its top.
 */
final class LoadTrackTask
    implements Runnable
{

    final Audio138202 activity;
    final AudioItem item;
    final LoadedTrack result;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        Audio138202.storeTrackInfo(activity, item, result);
        Audio138202.clearTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio138202.DIALOG_TRACK_INFO);
    }

    LoadTrackTask(Audio138202 audio, AudioItem audioItem, LoadedTrack trackMetadata)
    {
        activity = audio;
        item = audioItem;
        result = trackMetadata;
    }
}
