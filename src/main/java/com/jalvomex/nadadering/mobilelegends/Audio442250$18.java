/*
 * Runnable that closes dialog 3, clears the pending task and item, stops blinking, and opens
 * dialog 2 with only the item's title and description. The other track-info fields are set to
 * empty strings.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442250$18 implements Runnable {
	
	final Audio442250 activity;
	final AudioItem item;

	Audio442250$18(Audio442250 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
