/*
 * Shows the track-info dialog for an item with only its title and description filled in, leaving
 * artist, album, year and shoutcast empty. It follows the same steps as the null-result case in
 * the track-info callback.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442325$18

    implements Runnable {

    final Audio442325 outer;
    final AudioItem val$item;

    Audio442325$18 (final Audio442325 activity, final AudioItem item) {
        outer = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentTask = null; outer.pendingTrackInfoItem = null;
        outer.showProgressBlink();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = ("");
        outer.trackInfoAlbum = ("");
        outer.trackInfoYear = ("");
        outer.trackInfoShoutcast = ("");
        outer.trackInfoDescription = (val$item.description);
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = (true);
        outer.showDialog(2);
    }

}
