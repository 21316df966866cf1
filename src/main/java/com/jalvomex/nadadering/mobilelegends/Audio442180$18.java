/*
 * Opens the track-info display for one audio item with no looked-up data, as Audio442180$17 does
 * for a null result: it clears the current task and pending item, fills only title and description
 * from the item, blanks the rest, resets the scroll and shows dialog 2. Blinking stops before the
 * fields are set.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442180$18 implements Runnable
{
    final Audio442180 audio;
    final AudioItem audioItem;

    Audio442180$18(final Audio442180 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.currentTask = null; this.audio.pendingItem = null;
        this.audio.stopBlinking();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
