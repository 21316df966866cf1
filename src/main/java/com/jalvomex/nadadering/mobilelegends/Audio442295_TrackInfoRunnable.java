/*
 * Shows dialog 2 for one item without any fetched details: it clears the pending task and item,
 * takes the title and description from the item, blanks the other fields and resets the scroll
 * position.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442295_TrackInfoRunnable implements Runnable {
	final Audio442295 owner;
	final AudioItem item;

	Audio442295_TrackInfoRunnable(Audio442295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
