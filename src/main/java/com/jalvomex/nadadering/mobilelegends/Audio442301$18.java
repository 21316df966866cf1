/*
 * Runnable that fills the outer's track-info fields from the item alone, with artist, album, year
 * and Shoutcast left empty, and then swaps dialog 3 for dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio442301$18 implements Runnable {
	final Audio442301 outer;
	
	final AudioItem item;

	Audio442301$18(final Audio442301 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.getingTrackInfo = null;
		// This matches the null-result path of the TrackInfoCallback, except that stopTimeBlink
		// runs before the fields are set.
		outer.stopTimeBlink();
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
