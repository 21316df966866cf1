/*
 * Receives the track-info lookup result and clears the pending lookup on the outer object. It
 * copies artist, album and year when info arrived, or blanks them when trackInfo is null, takes
 * the title and description from the item, and then shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoResultHandler implements TrackInfoCallback {

	final AudioItem item;
	final Audio442192 outer;

	TrackInfoResultHandler(Audio442192 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override public void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {

			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;

		} else {

			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.stopBlinking();
		outer.showDialog(2);
	}
}
