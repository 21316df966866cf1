/*
 * Handles a track-info result for one AudioItem by closing dialog 3, clearing the pending task and
 * item, filling the screen's trackInfo fields and then opening dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442486$17
        implements TrackInfoCallback
{
    final Audio442486 audio;
    final AudioItem item;

    Audio442486$17(Audio442486 audio442486, AudioItem audioItem)
    {
        audio = audio442486;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info)
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;

        if (track_info != null)
        {
            audio.trackInfoArtist = track_info.artist;
            audio.trackInfoAlbum = track_info.album;
            audio.trackInfoYear = track_info.year;
        }
        else
        {
            // When no track info arrives, artist, album and year are set to empty strings so that
            // values from an earlier item never show.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.stopStatusBlink();
        audio.showDialog(2);
    }
}
