/*
 * Fills the Audio138202 screen's track info fields from a loaded result and the item, resets the
 * dialog's scroll position, clears the pending item and loader, and opens the track info dialog.
 */
package com.fenviren.juzamma;

final class TrackInfoCallbackCopy
    implements InfoCallback
{

    final Audio138202 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio138202.DIALOG_GETTING_TRACK_INFO);
        Audio138202.clearPendingTrackItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty, while title and description still
        // come from the item.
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
        activity.trackInfoDescription = item.getDescription();
        // The scroll is reset so the new info opens at its top rather than at an offset saved for
        // an earlier track.
        Audio138202.clearTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio138202.clearTrackInfoLoader(activity);
        activity.showDialog(Audio138202.DIALOG_TRACK_INFO);
    }

    TrackInfoCallbackCopy(Audio138202 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
