/*
 * Does the same as the track-info callback but without track data: it removes dialog 3, clears the
 * pending task and item, and fills the info fields with the item's title and description only.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442489$18 implements Runnable {

	final Audio442489 owner;
	final AudioItem item;
	
	Audio442489$18(Audio442489 audio442489, AudioItem audioItem) {
        owner = audio442489;
        item = audioItem;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.resetBlink();
		owner.infoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that values from a previous item are
		// not shown.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
