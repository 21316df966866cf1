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
        this.owner.resetTrackInfo();
        // Unlike TrackInfoDialogCallback, this prepares the dialog before the fields are set. Only
        // the title and description come from the item, and the rest are empty.
        this.owner.prepareTrackDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
