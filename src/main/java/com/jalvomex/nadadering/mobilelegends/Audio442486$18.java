/*
 * Shows track info for one AudioItem from only its title and description, with artist, album, year
 * and shoutcast left empty. It first closes dialog 3 and clears the pending task and item.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442486$18
        implements Runnable
{
    final Audio442486 audio;
    final AudioItem item;

    Audio442486$18(Audio442486 audio442486, AudioItem audioItem)
    {
        audio = audio442486;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.stopStatusBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
