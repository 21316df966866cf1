/*
 * Fills the activity's track-info fields when track info arrives for one item, then shows dialog
 * 2. Before that it removes dialog 3 and clears the current task and pending item.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442325$17

    implements TrackInfoCallback {

    final Audio442325 outer;
    final AudioItem val$item;

    Audio442325$17 (final Audio442325 activity, final AudioItem item) {
        outer = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.currentTask = null; outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = val$item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings, while
        // the title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = (trackInfo.artist);
            outer.trackInfoAlbum = (trackInfo.album);
            outer.trackInfoYear = (trackInfo.year);
        } else {
            outer.trackInfoArtist = ("");
            outer.trackInfoAlbum = ("");
            outer.trackInfoYear = ("");
        }
        outer.trackInfoShoutcast = ("");
        outer.trackInfoDescription = (val$item.description);
        // Reset to zero so the dialog starts at the top rather than at a previous scroll offset.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = (true);
        outer.showProgressBlink();
        outer.showDialog(2);
    }

}
