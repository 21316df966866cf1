/*
 * Opens the track-info dialog for an item when no fetched details are available. It dismisses
 * dialog 3, clears the pending task and track, and fills only the title and description, leaving
 * artist, album, year and shoutcast as empty strings.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoRunnable implements Runnable {
	final Audio442182 outer;
	final AudioItem item;

	TrackInfoRunnable(Audio442182 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
		outer.startTimeBlink();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
