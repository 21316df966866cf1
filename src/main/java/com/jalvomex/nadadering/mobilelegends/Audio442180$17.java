/*
 * Turns a track-info lookup for one audio item into the track-info display on Audio442180. It
 * removes dialog 3, clears the current task and pending item, takes title and description from the
 * item and artist, album and year from the result, resets the scroll, stops blinking and shows
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442180$17 implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Audio442180 audio;

    Audio442180$17(final Audio442180 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null; this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null result still opens the display, with blank artist, album and year.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.stopBlinking();
        this.audio.showDialog(2);
    }
}
