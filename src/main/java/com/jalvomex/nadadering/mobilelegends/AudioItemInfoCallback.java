/*
 * Fills the Audio442212 instance's track info fields from the stored item and a TrackInfo, clears
 * its current task and pending item, then stops the blinking and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioItemInfoCallback implements TrackInfoCallback {
	AudioItemInfoCallback(Audio442212 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;;
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo sets artist, album and year to empty strings rather than null.
		if(trackInfo != null) {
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
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoShowing = true;
		this.outer.stopBlink();
		this.outer.showDialog(2);
	}

	final Audio442212 outer;
	private final AudioItem item;
}
