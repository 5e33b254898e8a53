package com.fenviren.juzamma;

/**
 * Shows the track info dialog for loaded metadata after removing dialog 3. The item id is passed
 * on only after the dialog is shown.
 */
final class LoadTrackTask
    implements Runnable
{

    final Audio138210 activity;
    final AudioItem item;
    final TrackMetadata result;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio138210.access$3200(activity, item, result);
        Audio138210.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio138210.access$4100(activity, item.getId());
    }

    LoadTrackTask(Audio138210 audio, AudioItem audioItem, TrackMetadata trackMetadata)
    {
        activity = audio;
        item = audioItem;
        result = trackMetadata;
    }
}
