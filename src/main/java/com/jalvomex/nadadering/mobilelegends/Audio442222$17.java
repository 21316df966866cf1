/*
 * Handles a track-info lookup for one item. It closes dialog 3, stops the blinking, fills the
 * owner's trackInfo fields from the item and the result, clears the pending task and item, and
 * opens dialog 2. A null result leaves artist, album and year blank.
 */
package com.jalvomex.nadadering.mobilelegends;

// Referenced classes of package com.jalvomex.nadadering.mobilelegends:
//            TrackInfoCallback, Audio442222, TrackInfo, AudioItem

final class Audio442222$17
        implements TrackInfoCallback {

    final Audio442222 owner; // synthetic field
    final AudioItem item; // synthetic field

    Audio442222$17(Audio442222 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item. Only artist, album and year depend on
        // the lookup result.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the newly shown info starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
