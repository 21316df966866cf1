package com.jalvomex.nadadering.mobilelegends;

final class AudioItemFallbackRunnable implements Runnable {
	AudioItemFallbackRunnable(Audio442212 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	public final void run() {
		this.outer.removeDialog(3);
		Audio442212.stopBlink(this.outer);
		// Unlike AudioItemInfoCallback, the view is refreshed before the fields are filled, and
		// only title and description come from the item.
		Audio442212.refreshTrackInfoView(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio442212.prepareTrackInfo(this.outer);
		this.outer.trackInfoShowing = true;
		this.outer.showDialog(2);
	}

	private final Audio442212 outer;
	private final AudioItem item;
}
