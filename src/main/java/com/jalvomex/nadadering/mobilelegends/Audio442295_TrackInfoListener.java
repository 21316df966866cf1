package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the track-info dialog for one item using the fetched info.
 */
final class Audio442295_TrackInfoListener implements TrackInfoCallback {
	final Audio442295 owner;
	final AudioItem item;

	Audio442295_TrackInfoListener(Audio442295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The four fields are blanked when there is no result, so values from the previous track
		// are never shown. All fields are set before showDialog(2).
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
