/*
 * Opens the track info dialog for one item without fetched metadata: it clears the pending task
 * and item, stops the title blink, takes title and description from the item, blanks the other
 * fields and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442203$18 implements Runnable {
	final Audio442203 screen;
	private final AudioItem item;
	Audio442203$18(final Audio442203 activity, final AudioItem audioItem) {
		this.screen = activity;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		screen.removeDialog(3);
		screen.metadataTask = null;
		screen.trackInfoItem = null;
		screen.stopTitleBlink();
		screen.trackInfoTitle = item.title;
		screen.trackInfoArtist = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoYear = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = item.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
}
