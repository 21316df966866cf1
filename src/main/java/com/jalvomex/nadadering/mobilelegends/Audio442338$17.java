/*
 * Finishes a track info lookup for one item by closing dialog 3, clearing the pending task and
 * item, filling the activity's track info fields, and opening dialog 2 to show them.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442338$17
        implements TrackInfoCallback
{

    final Audio442338 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The pending lookup is cleared first.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description shown.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showStatusBlink();
        activity.showDialog(2);
    }

    Audio442338$17(Audio442338 a, AudioItem audioitem)
    {
        activity = a;
        item = audioitem;
    }
}
