package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$16 implements MetadataFetchTask.DownloadListener
{

Audio442485$16(Audio442485 audio442485, AudioItem audioItem)
{
	screen = audio442485;
	item = audioItem;
}

@Override
public final void onResult(TrackMetadata trackmetadata)
{
	screen.showTrackInfo(item, trackmetadata);
}

@Override
public final void onError(String url, int code)
{
	// Only codes -3 and -1 record the url in lastBadHtml. Other error codes are ignored
	// here.
	if (code == -3 || code == -1)
	{
		screen.lastBadHtml = url;
	}
}

final Audio442485 screen;
final AudioItem item;
}
