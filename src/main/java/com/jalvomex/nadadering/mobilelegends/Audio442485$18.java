package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$18
	implements Runnable
{

	Audio442485$18(Audio442485 audio442485, AudioItem audioItem)
	{
		screen = audio442485;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description, and every other field blank.
		screen.removeDialog(3);
		screen.infoTask = null;
		screen.pendingItem = null;
		screen.stopBlinking();
		screen.trackTitle = item.title;
		screen.trackArtist = "";
		screen.trackAlbum = "";
		screen.trackYear = "";
		screen.trackShoutcast = "";
		screen.trackDescription = item.description;
		screen.infoScrollY = 0;
		screen.showingTrackInfo = true;
		screen.showDialog(2);
	}

	final Audio442485 screen;
	final AudioItem item;
}
