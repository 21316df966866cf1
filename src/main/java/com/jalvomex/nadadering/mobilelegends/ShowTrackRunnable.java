package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio442503 owner;

    ShowTrackRunnable(Audio442503 audio442503, AudioItem audioItem) {
        this.owner = audio442503;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfo = null;
        // Unlike TrackInfoDialogCallback, this stops the time blink before the fields are set. Only
        // the title and description come from the item, and the rest are empty.
        this.owner.resetTimeBlink();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
