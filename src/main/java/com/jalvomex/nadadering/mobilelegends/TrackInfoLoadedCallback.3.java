/*
 * Callback that fills Audio442331's track-info fields from a TrackInfo result and the source item,
 * then shows dialog 2; title and description always come from the item, and the shoutcast text is
 * always emptied.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio442331 outerClassInstance;
    final AudioItem sourceItem;

    TrackInfoLoadedCallback(final Audio442331 outerInstance, final AudioItem item) {
        outerClassInstance = outerInstance;
        sourceItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outerClassInstance.removeDialog(3);
        // The reset runs first, so each field assigned below overrides the cleared state.
        Audio442331.resetTrackInfo(outerClassInstance);
        outerClassInstance.trackInfoTitle = sourceItem.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            outerClassInstance.trackInfoArtist = trackInfo.artist;
            outerClassInstance.trackInfoAlbum = trackInfo.album;
            outerClassInstance.trackInfoYear = trackInfo.year;
        } else {
            outerClassInstance.trackInfoArtist = "";
            outerClassInstance.trackInfoAlbum = "";
            outerClassInstance.trackInfoYear = "";
        }
        outerClassInstance.trackInfoShoutcast = "";
        outerClassInstance.trackInfoDescription = sourceItem.description;
        Audio442331.prepareTrackInfoDialog(outerClassInstance);
        outerClassInstance.showingTrackInfo = true;
        Audio442331.refreshTrackInfoView(outerClassInstance);
        outerClassInstance.showDialog(2);
    }
    
}
