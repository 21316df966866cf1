/*
 * Runnable that opens dialog 2 for an item showing only its title and description, with every
 * other track-info field blank.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$18
		implements Runnable {

	final AudioItem val$item;
	final Audio442307 screen;

	Audio442307$18(Audio442307 screen, AudioItem audioitem) {
		this.screen = screen;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this.screen.removeDialog(3);
		// Both references are cleared before the dialog opens, as the track-info callback also
		// does.
		this.screen.metadataTask = null; this.screen.pendingTrackInfoItem = null;
		this.screen.stopBlinking();
		this.screen.trackInfoTitle = val$item.title;
		this.screen.trackInfoArtist = "";
		this.screen.trackInfoAlbum = "";
		this.screen.trackInfoYear = "";
		this.screen.trackInfoShoutcast = "";
		this.screen.trackInfoDescription = val$item.description;
		this.screen.trackInfoScrollY = 0;
		this.screen.showingTrackInfo = true;
		this.screen.showDialog(2);
	}
}
