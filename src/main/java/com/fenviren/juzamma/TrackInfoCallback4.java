/*
 * Fills the Audio138204 screen's track info fields from a loaded result and the item, clears the
 * pending item, then opens dialog 2 after removing dialog 3.
 */
package com.fenviren.juzamma;

final class TrackInfoCallback4
    implements InfoCallback
{

    final Audio138204 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty; title and description come from the
        // item either way, and the shoutcast field is always cleared.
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
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoCallback4(Audio138204 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
