package com.fenviren.juzamma;

final class TrackInfoCallbackCopy
    implements InfoCallback
{

    final Audio138210 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio138210.access$5000(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog. Artist, album and year are blanked so values from
        // an earlier track are not shown.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        Audio138210.access$4600(activity);
        // Set before the dialog is shown. The dialog's cancel and click listeners clear it again.
        activity.showingTrackInfo = true;
        Audio138210.access$5300(activity);
        activity.showDialog(2);
    }

    TrackInfoCallbackCopy(Audio138210 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
