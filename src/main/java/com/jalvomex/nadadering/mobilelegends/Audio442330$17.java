package com.jalvomex.nadadering.mobilelegends;

final class Audio442330$17 implements TrackInfoCallback {
	final Audio442330 this$0;
	final AudioItem val$currentTrack;

	Audio442330$17(Audio442330 audio442330, AudioItem item) {
		this$0 = audio442330;
		val$currentTrack = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$currentTrack.title;
		// With no track info, artist, album and year are blanked so the dialog does not show
		// another track's values.
		if(track != null) {
			this$0.trackInfoArtist = track.artist;
			this$0.trackInfoAlbum = track.album;
			this$0.trackInfoYear = track.year;
		} else {
			this$0.trackInfoYear = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = "";
		}
		// Always cleared, whether or not track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.stopBlinking();
		this$0.showDialog(2);
	}
}
