package com.jalvomex.nadadering.mobilelegends;

final class Audio442481$17 implements TrackInfoCallback {
    final Audio442481 outer;
    final AudioItem item;

    Audio442481$17(Audio442481 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and opens dialog 2 once the fields are set. The info scroll is reset
        // first so the dialog opens at its top.
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // With null track info, artist, album and year are blank rather than left from an earlier
        // track. The shoutcast field is always cleared.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.stopBlink();
        outer.showDialog(2);
    }
}
