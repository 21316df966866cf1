/*
 * Keeps the outer Audio442301 and one item, so the callback can copy the result into the outer's
 * track-info fields and then swap dialog 3 for dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the track info dialog with the details that were read for the item.
 */
final class Audio442301$17 implements TrackInfoCallback {
	final Audio442301 outer;
	
	final AudioItem item;

	Audio442301$17(final Audio442301 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.getingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked; the title and
		// description come from the item in both cases.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position goes back to 0, so the dialog opens at the top of the new info.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.stopTimeBlink();
		outer.showDialog(2);
	}
}
