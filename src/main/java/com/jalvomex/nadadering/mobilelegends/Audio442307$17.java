package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$17
		implements TrackInfoCallback {

	final AudioItem val$item;
	final Audio442307 this$0;

	Audio442307$17(Audio442307 Audio442307, AudioItem audioitem) {
		this.this$0 = Audio442307;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null; this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = val$item.title;
		// A null result still shows dialog 2 with the item's title and description. Artist, album
		// and year are blanked so earlier values don't carry over.
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.stopBlinking();
		this.this$0.showDialog(2);
	}
}
