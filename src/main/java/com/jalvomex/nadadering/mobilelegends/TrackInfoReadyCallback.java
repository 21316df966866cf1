/*
 * Fills the outer Audio442182's track-info fields when track info arrives for one item. It first
 * dismisses dialog 3 and clears the pending task and track, then takes the title and description
 * from the item and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio442182 outer;
	final AudioItem item;

	TrackInfoReadyCallback(
		Audio442182 _outer,
		AudioItem _item) {
		outer =_outer;
		item = _item;
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year rather than nulls, so the
		// dialog still opens.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.startTimeBlink();
		outer.showDialog(2);
	}
}
