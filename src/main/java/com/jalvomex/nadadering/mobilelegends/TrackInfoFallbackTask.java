/*
 * Runnable that shows track info built only from the item's own title and description: it closes
 * dialog 3, clears the current task and pending item, stops blinking, empties the other info
 * fields and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoFallbackTask implements Runnable {
    final Audio442331 outerClassInstance;
    final AudioItem sourceItem;

    TrackInfoFallbackTask(final Audio442331 outerInstance, final AudioItem item) {
        outerClassInstance = outerInstance;
        sourceItem = item;
    }

    @Override
    public final void run() {
        outerClassInstance.removeDialog(3);
        outerClassInstance.currentTask = null;
        outerClassInstance.pendingItem = null;
        outerClassInstance.stopBlinking();
        outerClassInstance.trackInfoTitle = sourceItem.title;
        outerClassInstance.trackInfoArtist = "";
        outerClassInstance.trackInfoAlbum = "";
        outerClassInstance.trackInfoYear = "";
        outerClassInstance.trackInfoShoutcast = "";
        outerClassInstance.trackInfoDescription = sourceItem.description;
        // The scroll position is reset to 0 before the dialog is shown.
        outerClassInstance.trackInfoScrollY = 0;
        outerClassInstance.showingTrackInfo = true;
        outerClassInstance.showDialog(2);
    }
    
}
