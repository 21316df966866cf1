package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows dialog 2 using only the item's title and description, with every other track info field
 * set to an empty string.
 */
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
        Audio442331.resetTrackInfo(outerClassInstance);
        Audio442331.refreshTrackInfoView(outerClassInstance);
        outerClassInstance.trackInfoTitle = sourceItem.title;
        outerClassInstance.trackInfoArtist = "";
        outerClassInstance.trackInfoAlbum = "";
        outerClassInstance.trackInfoYear = "";
        outerClassInstance.trackInfoShoutcast = "";
        outerClassInstance.trackInfoDescription = sourceItem.description;
        Audio442331.prepareTrackInfoDialog(outerClassInstance);
        outerClassInstance.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown, matching TrackInfoLoadedCallback.
        outerClassInstance.showDialog(2);
    }
    
}
