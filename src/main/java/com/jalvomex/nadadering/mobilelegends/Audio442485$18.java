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
		// Shows the info dialog with only the item's title and description, and every other field blank.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.stopBlinking();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio442485 this$0;
	final AudioItem item;
}
