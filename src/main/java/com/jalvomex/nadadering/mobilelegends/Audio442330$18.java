/*
 * Shows only the captured track's title and description: it closes dialog 3, clears the pending
 * task and item, stops blinking, blanks artist, album, year and shoutcast, and opens dialog 2
 * scrolled to the top.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442330$18 implements Runnable {
	final Audio442330 screen;
	final AudioItem val$currentTrack;

	Audio442330$18(Audio442330 audio442330, AudioItem item) {
		screen = audio442330;
		val$currentTrack = item;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		screen.currentTask = null;
		screen.pendingItem = null;
		screen.stopBlinking();
		screen.trackInfoTitle = val$currentTrack.title;
		screen.trackInfoYear = "";
		screen.trackInfoAlbum = "";
		screen.trackInfoArtist = "";
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = val$currentTrack.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}
}
