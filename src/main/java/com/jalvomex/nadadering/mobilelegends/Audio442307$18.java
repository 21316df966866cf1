package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$18
		implements Runnable {

	final AudioItem val$item;
	final Audio442307 this$0;

	Audio442307$18(Audio442307 Audio442307, AudioItem audioitem) {
		this.this$0 = Audio442307;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same dialog as the track-info callback with every fetched field blanked; only
		// the item's title and description appear.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null; this.this$0.pendingTrackInfoItem = null;
		this.this$0.stopBlinking();
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
