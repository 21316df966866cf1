package com.jalvomex.nadadering.mobilelegends;

final class Audio442330$18 implements Runnable {
	final Audio442330 this$0;
	final AudioItem val$currentTrack;

	Audio442330$18(Audio442330 audio442330, AudioItem item) {
		this$0 = audio442330;
		val$currentTrack = item;
	}

	@Override
	public final void run() {
		// This runs when no track info is available: only the title and description come from the
		// current track, and every other field is blanked.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.stopBlinking();
		this$0.trackInfoTitle = val$currentTrack.title;
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
