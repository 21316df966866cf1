package com.jalvomex.nadadering.mobilelegends;

final class AudioItemFallbackRunnable implements Runnable {
	AudioItemFallbackRunnable(Audio442212 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	public final void run() {
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		// Unlike AudioItemInfoCallback, the blinking stops before the fields are filled, and
		// only title and description come from the item.
		this.outer.stopBlink();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoShowing = true;
		this.outer.showDialog(2);
	}

	private final Audio442212 outer;
	private final AudioItem item;
}
