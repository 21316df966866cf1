/*
 * Handles the track info result for one item: it removes dialog 3, clears the pending task and
 * item, fills the activity's track info fields, resets the scroll position, stops blinking and
 * shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442492$17 implements TrackInfoCallback {

    Audio442492$17(Audio442492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank and the
        // item's own title and description filled in.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }

    final Audio442492 activity;
    final AudioItem item;

}
