/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast after removing dialog 3 and clearing earlier info.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442505$18
  implements Runnable
{

    Audio442505$18(Audio442505 audio442505, AudioItem audioitem)
    {
        audio = audio442505;
        item = audioitem;
    }

    final Audio442505 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio442505.clearTrackInfo(audio);
        // Here the blink is hidden before the fields are set, whereas Audio442505$17 hides it
        // after refreshing the display.
        Audio442505.hideNowPlayingBlink(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio442505.refreshTrackDisplay(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
