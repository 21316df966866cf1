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
		Audio442220.access$5300(outer);
		outer.dialogTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo != null)
		{
			outer.dialogArtist = trackInfo.artist;
			outer.dialogAlbum = trackInfo.album;
			outer.dialogGenre = trackInfo.genre;
		}
		else
		{
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}
		outer.dialogComment = "";
		outer.dialogFileName = item.fileName;
		Audio442220.access$5100(outer);
		outer.trackInfoLoaded = true;
		Audio442220.access$5500(outer);
		// All dialog fields are filled before showDialog(2), so the dialog shows this track's
		// values.
		outer.showDialog(2);
	}
}
