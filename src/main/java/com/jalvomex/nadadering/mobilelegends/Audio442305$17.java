/*
 * Fills the screen's track-info fields when track info arrives. It closes dialog 3, resets the
 * fields, takes the title and description from the item and the artist, album and year from
 * trackInfo, refreshes the views, marks the info as showing, starts the time blink and opens
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442305$17 implements TrackInfoCallback {
	final Audio442305 outer;

	final AudioItem item;

	Audio442305$17(final Audio442305 audio442305, final AudioItem item1) {
		super();
		this.outer = audio442305;
		this.item = item1;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with the artist, album and year left as empty
		// strings.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.startTimeBlink();
		this.outer.showDialog(2);
		
	}
}
