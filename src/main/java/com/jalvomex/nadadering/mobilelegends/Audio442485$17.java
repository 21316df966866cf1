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
	Audio442485.access$5300(this$0);
	this$0.infoTitle = item.title;
	// With no track info the artist, album and year are blanked. The title and path always come
	// from the item, and then dialog 3 is replaced by dialog 2.
	if (trackinfo != null)
	{
		this$0.infoArtist = trackinfo.artist;
		this$0.infoAlbum = trackinfo.album;
		this$0.infoYear = trackinfo.year;
	} else
	{
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
	}
	this$0.infoComment = "";
	this$0.infoPath = item.path;
	Audio442485.access$5100(this$0);
	this$0.showingTrackInfo = true;
	Audio442485.access$5500(this$0);
	this$0.showDialog(2);
}

final Audio442485 this$0;
final AudioItem item;
}
