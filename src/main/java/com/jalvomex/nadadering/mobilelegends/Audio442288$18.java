/*
 * Opens the track info dialog for one item when no fetched info is used. It closes dialog 3,
 * clears the pending load and the blink, sets only the item's title and description, and empties
 * every other info field.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442288$18
    implements Runnable
{

    final Audio442288 screen;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        screen.loadTask = null;
        screen.pendingItem = null;
        screen.stopBlink();
        screen.trackInfoTitle = val$item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = val$item.description;
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }

    Audio442288$18(Audio442288 audio, AudioItem audioitem)
    {
        screen = audio;
        val$item = audioitem;
    }
}
