/*
 * Callback that rebuilds the track-info dialog once info arrives: it removes dialog 3, fills the
 * activity's track-info fields from the track and the fetched info, then prepares and shows dialog
 * 2.
 */
package com.jalvomex.nadadering.mobilelegends;

// Fills in the track info dialog once the track info has been fetched.
final class Audio442185$17 implements TrackInfoCallback {
    final Audio442185 activity;
    final AudioItem track;

    Audio442185$17(Audio442185 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = track.title;
        // A null info blanks artist, album and year, so values left over from an earlier track are
        // not shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }
}
