/*
 * Handles fetched track info by removing dialog 3, clearing the pending metadata task and track,
 * filling the activity's track info fields from the item and the info, resetting the scroll, and
 * showing dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442500$17 implements TrackInfoCallback {
	final Audio442500 activity;
	final AudioItem item;

	Audio442500$17(Audio442500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrack = null;

		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.startStatusBlink();
		activity.showDialog(2);
	}
}
