/*
 * Removes dialog 3, clears the owner's pending task and item, fills the owner's info fields from
 * the captured item and the given TrackInfo, then shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442489$17
	implements TrackInfoCallback {

	final Audio442489 owner;
	final AudioItem item;
	
	Audio442489$17(Audio442489 audio442489, AudioItem audioItem) {
        owner = audio442489;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.infoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings so the dialog has no
		// null text.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } 
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
        }
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// Scroll and blink are reset before showing so a new info view starts at the top.
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.resetBlink();
		owner.showDialog(2);
	}
}
