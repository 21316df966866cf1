/*
 * Shows track info for one item with no lookup result. It performs the same closing, clearing and
 * field filling as the TrackInfoCallback path, but always leaves artist, album and year blank
 * before opening dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

// Referenced classes of package com.jalvomex.nadadering.mobilelegends:
//            Audio442222, AudioItem

final class Audio442222$18
        implements Runnable {

    final Audio442222 owner; // synthetic field
    final AudioItem item; // synthetic field

    Audio442222$18(Audio442222 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        // The running task and pending item are cleared before dialog 2 opens, so no further
        // result is handled for this item.
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
