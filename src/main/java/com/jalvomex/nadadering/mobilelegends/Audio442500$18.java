package com.jalvomex.nadadering.mobilelegends;

final class Audio442500$18 implements Runnable {
	final Audio442500 activity;
	final AudioItem item;

	Audio442500$18(Audio442500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio442500.access$5300(activity);
		Audio442500.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio442500.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
