package com.fenviren.juzamma;

/**
 * Opens the track info dialog with only title and description filled in. Every other field left
 * from a previous track is cleared.
 */
final class ResetTrackInfoTask
    implements Runnable
{

    final Audio138204 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Set before showing dialog 2. The dialog listeners reset it when it closes.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ResetTrackInfoTask(Audio138204 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
