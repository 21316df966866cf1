package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$17 implements TrackInfoCallback
{

Audio442485$17(Audio442485 audio442485, AudioItem audioItem)
{
	screen = audio442485;
	item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	screen.removeDialog(3);
	screen.infoTask = null;
	screen.pendingItem = null;
	screen.trackTitle = item.title;
	// With no track info the artist, album and year are blanked. The title and description always come
	// from the item, and then dialog 3 is replaced by dialog 2.
	if (trackinfo != null)
	{
		screen.trackArtist = trackinfo.artist;
		screen.trackAlbum = trackinfo.album;
		screen.trackYear = trackinfo.year;
	} else
	{
		screen.trackArtist = "";
		screen.trackAlbum = "";
		screen.trackYear = "";
	}
	screen.trackShoutcast = "";
	screen.trackDescription = item.description;
	screen.infoScrollY = 0;
	screen.showingTrackInfo = true;
	screen.stopBlinking();
	screen.showDialog(2);
}

final Audio442485 screen;
final AudioItem item;
}
