package com.jalvomex.nadadering.mobilelegends;

final class Audio442203$18 implements Runnable {
	final Audio442203 this$0;
	private final AudioItem item;
	Audio442203$18(final Audio442203 activity, final AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		// Same steps as the track-info callback, but with no track info, so every looked-up field
		// is cleared.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoItem = null;
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
