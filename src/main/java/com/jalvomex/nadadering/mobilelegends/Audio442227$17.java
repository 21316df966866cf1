/*
 * Handles a finished track-info lookup: closes dialog 3, clears the activity's pending task and
 * item, fills its track-info fields from the result and the AudioItem, stops blinking and opens
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442227$17 implements TrackInfoCallback {
    final Audio442227 activity;
    final AudioItem audioItem;
    
    Audio442227$17(final Audio442227 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings
        // instead of null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }
}
