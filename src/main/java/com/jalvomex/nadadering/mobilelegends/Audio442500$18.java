/*
 * Opens the track info dialog without fetched data: it clears dialog 3 and the pending task, takes
 * the title and description from the item, leaves artist, album, year and shoutcast empty, then
 * shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442500$18 implements Runnable {
	final Audio442500 activity;
	final AudioItem item;

	Audio442500$18(Audio442500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrack = null;
		activity.startStatusBlink();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
