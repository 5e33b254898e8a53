package com.fenviren.juzamma;

/**
 * Opens the track info dialog with only title and description filled in. Every other field left from a
 * previous track is cleared.
 */
final class ResetTrackInfoTaskCopy
    implements Runnable
{

    final Audio138202 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        Audio138202.clearPendingTrackItem(activity);
        Audio138202.clearTrackInfoLoader(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio138202.clearTrackInfoScroll(activity);
        // Set before showing dialog 2. The dialog listeners reset it when it closes.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio138202.DIALOG_TRACK_INFO);
    }

    ResetTrackInfoTaskCopy(Audio138202 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
