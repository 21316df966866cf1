package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoLoadListener implements TrackInfoCallback {

    TrackInfoLoadListener(final Audio442215 a, AudioItem i) {
        this.owner = a;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Remove wait dialog after track info was obtained or not.
        owner.removeDialog(3);
        owner.stopBlink();
        // Copy track info into the owner.
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, are stored when no info came back, so the labels always get a
        // string.
        if (info != null) {
            // If track info was obtained, use it.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Fall back to minimal info.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The labels are refreshed only after every field is set, so none shows a value from an
        // earlier track.
        owner.trackInfoScrollY = 0;
        // Show track info.
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    private final Audio442215 owner;
    
    private final AudioItem item;
}
