/*
 * Runnable that fills the activity's track info from the item alone, as the callback does for a
 * null result: removes dialog 3, clears pending work, stops blinking, blanks the other fields and
 * shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442498$18
        implements Runnable {


	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}


	final Audio442498 activity;

	final AudioItem item;

	Audio442498$18(Audio442498 audio, AudioItem audioitem) {
		super();
		activity = audio;
		item = audioitem;
	}
}
