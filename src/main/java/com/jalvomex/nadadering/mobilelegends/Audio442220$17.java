/*
 * Receives track info for the captured item: it closes dialog 3, clears the pending task and item,
 * fills the outer object's track info fields from the item and the result, stops blinking, then
 * shows dialog 2 scrolled to the top.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442220$17 implements TrackInfoCallback
{
	final Audio442220 outer;
	final AudioItem item;

	Audio442220$17(Audio442220 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty rather than null.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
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
