/*
 * Runs the same steps as the track info callback without any fetched fields: it drops the owner's
 * task and pending item, stops blinking, resets the scroll to the top, and replaces dialog 3 with
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

// Shows the track info dialog with only the item's own title and description
final class Audio442247$18 implements Runnable {
	final Audio442247 owner;
	final AudioItem item;

	Audio442247$18(Audio442247 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.stopBlinking();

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
