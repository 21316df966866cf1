package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$17 implements TrackInfoCallback
{

Audio442485$17(Audio442485 audio445, AudioItem s)
{
	this$0 = audio445;
	item = s;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
	this$0.removeDialog(3);
	this$0.infoTask = null;
	this$0.pendingItem = null;
	this$0.trackTitle = item.title;
	// With no track info the artist, album and year are blanked. The title and description always come
	// from the item, and then dialog 3 is replaced by dialog 2.
	if (trackinfo != null)
	{
		this$0.trackArtist = trackinfo.artist;
		this$0.trackAlbum = trackinfo.album;
		this$0.trackYear = trackinfo.year;
	} else
	{
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
	}
	this$0.trackShoutcast = "";
	this$0.trackDescription = item.description;
	this$0.infoScrollY = 0;
	this$0.showingTrackInfo = true;
	this$0.stopBlinking();
	this$0.showDialog(2);
}

final Audio442485 this$0;
final AudioItem item;
}
