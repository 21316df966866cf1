/*
 * Opens dialog 2 with only the AudioItem's title and description after closing dialog 3 and
 * clearing the pending task and item; artist, album, year and the shoutcast field are set to empty
 * strings and the scroll position is reset to 0.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442227$18 implements Runnable {
    final Audio442227 activity;
    final AudioItem audioItem;
    
    Audio442227$18(final Audio442227 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.stopBlinking();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
