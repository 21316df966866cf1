package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$18
	implements Runnable
{

	Audio442485$18(Audio442485 audio445, AudioItem s)
	{
		this$0 = audio445;
		item = s;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and path, and every other field blank.
		this$0.removeDialog(3);
		Audio442485.access$5300(this$0);
		Audio442485.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		Audio442485.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio442485 this$0;
	final AudioItem item;
}
