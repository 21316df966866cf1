package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the same info dialog without looked-up track info. Only the item's title and description
 * are filled.
 */
final class ShowInfoRunnable implements Runnable {

    final Audio442189 ai;
    final AudioItem item;

    /**
     * Creates a ShowInfoRunnable with objects captured at the time the runnable is created.
     *
     * @param ai The owner.
     * @param item An item added to the runnable upon creation, retrieved whenever run() is called.
     */
    ShowInfoRunnable(Audio442189 ai, AudioItem item) {
        this.ai = ai;
        this.item = item;
    }

    @Override
    public final void run() {
        ai.removeDialog(3);
        ai.currentTask = null;
        ai.trackInfoItem = null;
        ai.stopBlinking();
        ai.trackInfoTitle = this.item.title;
        ai.trackInfoArtist = "";
        ai.trackInfoAlbum = "";
        ai.trackInfoYear = "";
        ai.trackInfoShoutcast = "";
        ai.trackInfoDescription = this.item.description;
        ai.trackInfoScrollY = 0;
        ai.showingTrackInfo = true;
        ai.showDialog(2);
    }

}
