/*
 * Takes the fetched track info for one audio item. It closes dialog 3, clears the pending load
 * task and item, fills the screen's track info fields from the item and the info, then opens
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442288$17
    implements TrackInfoCallback
{

    final Audio442288 screen;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        screen.removeDialog(3);
        screen.loadTask = null;
        screen.pendingItem = null;
        screen.trackInfoTitle = val$item.title;
        // A null info still opens the dialog. Artist, album and year are then empty strings, so no
        // value from an earlier item stays on screen.
        if (info != null)
        {
            screen.trackInfoArtist = info.artist;
            screen.trackInfoAlbum = info.album;
            screen.trackInfoYear = info.year;
        } else
        {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = val$item.description;
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.stopBlink();
        screen.showDialog(2);
    }

    Audio442288$17(Audio442288 audio, AudioItem audioitem)
    {
        screen = audio;
        val$item = audioitem;
    }
}
