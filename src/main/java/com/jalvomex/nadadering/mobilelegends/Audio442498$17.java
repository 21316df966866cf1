/*
 * Track info callback that removes dialog 3, clears the activity's pending task and item, fills
 * its track info fields from the result and the item, stops blinking and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442498$17
        implements TrackInfoCallback {


	@Override
	public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year; the title and
		// description always come from the item.
		if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
		}
		else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
	}


	final Audio442498 activity;

	final AudioItem item;

	Audio442498$17(Audio442498 audio, AudioItem audioitem) {
		super();
		activity = audio;
		item = audioitem;
	}
}
