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
		// Same fields as the track info callback with no result: only title and description come
		// from the item.
		outer.removeDialog(3);
		Audio442301.access$5300(outer);
		Audio442301.access$5500(outer);
		outer.trackInfoTitle = item.title;
		// The other details are cleared so nothing from an earlier item stays visible.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio442301.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
