package com.fenviren.juzamma;

/**
 * Opens the track info dialog with only title and source filled in. Every other field left from a
 * previous track is cleared.
 */
final class ResetTrackInfoTaskCopy
    implements Runnable
{

    final Audio138210 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio138210.access$5000(activity);
        Audio138210.access$5300(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        Audio138210.access$4600(activity);
        // Set before showing dialog 2. The dialog listeners reset it when it closes.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ResetTrackInfoTaskCopy(Audio138210 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
