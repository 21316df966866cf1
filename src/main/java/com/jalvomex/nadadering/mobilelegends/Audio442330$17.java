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
		Audio442330.access$5300(this$0);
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
		Audio442330.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio442330.access$5500(this$0);
		this$0.showDialog(2);
	}
}
