/*
 * Shows track info built only from the item's title and description, with the artist, album, year
 * and Shoutcast fields blank. It follows the same dialog steps as the track-info callback, except
 * that the time blink starts before the fields are filled.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442305$18 implements Runnable {
	final Audio442305 outer;

	final AudioItem item;

	Audio442305$18(final Audio442305 audio442305, final AudioItem item1) {
		super();
		this.outer = audio442305;
		this.item = item1;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.startTimeBlink();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		
	}
}
