/*
 * Runnable that shows the track-info dialog with only the track's own title and description,
 * without fetching any other info: it removes dialog 3, sets the fields, then shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

// Shows the track info dialog with only the item's own title and description.
final class Audio442185$18 implements Runnable {
    final Audio442185 activity;
    final AudioItem track;

    Audio442185$18(Audio442185 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = track.title;
        // Artist, album, year and shoutcast are emptied so values left over from a previous track
        // do not appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }
}
