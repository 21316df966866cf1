package com.jalvomex.nadadering.mobilelegends;

final class Audio442220$18 implements Runnable
{
	final Audio442220 outer;
	final AudioItem item;

	Audio442220$18(Audio442220 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fallback without track info: shows the same dialog, with only title and description filled and
	 * the other fields empty.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
