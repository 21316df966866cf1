package com.jalvomex.nadadering.mobilelegends;

final class Audio442203$17 implements TrackInfoCallback {
	final Audio442203 this$0;
	private final AudioItem item;
	Audio442203$17(final Audio442203 activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoItem = null;
		// Title and description always come from the item, not from trackInfo.
		this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.stopTitleBlink();
		this$0.showDialog(2);
	}
}
