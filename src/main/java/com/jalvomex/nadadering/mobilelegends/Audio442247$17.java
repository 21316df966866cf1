/*
 * Receives the fetched track info and passes it to the owner: it clears the owner's running task
 * and pending item, copies the item's title and description plus artist, album and year from the
 * result, resets the scroll, and replaces dialog 3 with dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442247$17 implements TrackInfoCallback {
	final Audio442247 owner;
	final AudioItem item;
	
	Audio442247$17(Audio442247 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with these three fields left empty.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.stopBlinking();
		owner.showDialog(2);
	}
}
