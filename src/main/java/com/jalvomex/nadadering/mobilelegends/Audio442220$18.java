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
	 * Fallback without track info: shows the same dialog, with only title and file name filled and
	 * the other fields empty.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio442220.access$5300(outer);
		Audio442220.access$5500(outer);
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		outer.dialogComment = "";
		outer.dialogFileName = item.fileName;
		Audio442220.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
