/*
 * Fills the Audio442505 track-info fields for one item from a TrackInfo result, then shows dialog
 * 2 after removing dialog 3 and clearing earlier info.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442505$17
  implements TrackInfoCallback
{

    Audio442505$17(Audio442505 audio442505, AudioItem audioitem)
    {
        audio = audio442505;
        item = audioitem;
    }

    final Audio442505 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio442505.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // With a null result artist, album and year are blank; title and description always come
        // from the item, and the shoutcast field is blank on both paths.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio442505.refreshTrackDisplay(audio);
        audio.showingTrackInfo = true;
        Audio442505.hideNowPlayingBlink(audio);
        audio.showDialog(2);
    }
}
