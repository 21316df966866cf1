/*
 * Fills the screen's track-info fields once track info arrives for one item, then swaps dialog 3
 * for dialog 2 and stops the blinking.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$17
		implements TrackInfoCallback {

	final AudioItem val$item;
	final Audio442307 screen;

	Audio442307$17(Audio442307 screen, AudioItem audioitem) {
		this.screen = screen;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.screen.removeDialog(3);
		this.screen.metadataTask = null; this.screen.pendingTrackInfoItem = null;
		this.screen.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set blank; title and
		// description always come from the item.
		if (trackinfo != null) {
			this.screen.trackInfoArtist = trackinfo.artist;
			this.screen.trackInfoAlbum = trackinfo.album;
			this.screen.trackInfoYear = trackinfo.year;
		} else {
			this.screen.trackInfoArtist = "";
			this.screen.trackInfoAlbum = "";
			this.screen.trackInfoYear = "";
		}
		this.screen.trackInfoShoutcast = "";
		this.screen.trackInfoDescription = val$item.description;
		this.screen.trackInfoScrollY = 0;
		this.screen.showingTrackInfo = true;
		this.screen.stopBlinking();
		this.screen.showDialog(2);
	}
}
