package com.fenviren.juzamma;

/**
 * Shows the track info dialog for loaded metadata after removing dialog 3.
 */
final class LoadTrackTask
    implements Runnable
{

    final Audio138204 activity;
    final AudioItem item;
    final LoadedTrack result;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.applyTrackMetadata(item, result);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    LoadTrackTask(Audio138204 audio, AudioItem audioItem, LoadedTrack trackMetadata)
    {
        activity = audio;
        item = audioItem;
        result = trackMetadata;
    }
}
