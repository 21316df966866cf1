/*
 * Callback that closes dialog 3, clears the pending task and item, and fills the activity's
 * track-info fields from the item and the result. It then marks track info as showing, stops
 * blinking and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442250$17 implements TrackInfoCallback {

	final Audio442250 activity;
	final AudioItem item;

	Audio442250$17(Audio442250 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopBlinking();
		activity.showDialog(2);
	}
}
