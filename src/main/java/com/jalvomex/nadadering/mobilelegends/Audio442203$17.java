/*
 * Finishes a track info lookup for one item by removing dialog 3, clearing the screen's pending
 * task and item, filling the track info fields, resetting scroll, stopping the title blink and
 * showing dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442203$17 implements TrackInfoCallback {
	final Audio442203 screen;
	private final AudioItem item;
	Audio442203$17(final Audio442203 activity, final AudioItem audioItem) {
		this.screen = activity;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		screen.removeDialog(3);
		screen.metadataTask = null;
		screen.trackInfoItem = null;
		screen.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			screen.trackInfoArtist = trackInfo.artist;
			screen.trackInfoAlbum = trackInfo.album;
			screen.trackInfoYear = trackInfo.year;
		} else {
			screen.trackInfoArtist = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoYear = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = this.item.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.stopTitleBlink();
		screen.showDialog(2);
	}
}
