/*
 * Shows the track info dialog for one item without any looked-up data. It closes dialog 3, clears
 * the pending lookup, blanks artist, album, year and shoutcast, and opens dialog 2 with the item's
 * own title and description.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442338$18
        implements Runnable
{

    final Audio442338 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.showStatusBlink();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio442338$18(Audio442338 a, AudioItem audioitem)
    {
        activity = a;
        item = audioitem;
    }
}
