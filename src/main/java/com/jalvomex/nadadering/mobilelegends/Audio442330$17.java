/*
 * Shows track info for the track captured at construction on the Audio442330 screen: it closes
 * dialog 3, clears the pending task and item, fills the trackInfo fields and opens dialog 2
 * scrolled to the top.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442330$17 implements TrackInfoCallback {
	final Audio442330 screen;
	final AudioItem val$currentTrack;

	Audio442330$17(Audio442330 audio442330, AudioItem item) {
		screen = audio442330;
		val$currentTrack = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		screen.removeDialog(3);
		screen.currentTask = null;
		screen.pendingItem = null;
		screen.trackInfoTitle = val$currentTrack.title;
		// A null TrackInfo blanks artist, album and year rather than keeping values from a
		// previous track.
		if(track != null) {
			screen.trackInfoArtist = track.artist;
			screen.trackInfoAlbum = track.album;
			screen.trackInfoYear = track.year;
		} else {
			screen.trackInfoYear = "";
			screen.trackInfoAlbum = "";
			screen.trackInfoArtist = "";
		}
		screen.trackInfoShoutcast = "";
		screen.trackInfoDescription = val$currentTrack.description;
		screen.trackInfoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.stopBlinking();
		screen.showDialog(2);
	}
}
