/*
 * Shows dialog 2 for one item without fetched track info: after removing dialog 3 and clearing the
 * pending task, it fills only the title and description from the item and blanks the other fields.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442492$18 implements Runnable {

    Audio442492$18(Audio442492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio442492 activity;
    final AudioItem item;

}
