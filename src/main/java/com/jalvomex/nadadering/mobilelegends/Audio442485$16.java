package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$16 implements MetadataFetchTask.DownloadListener
{

Audio442485$16(Audio442485 audio445, AudioItem s)
{
	this$0 = audio445;
	item = s;
}

@Override
public final void onResult(TrackMetadata trackmetadata)
{
	this$0.showTrackInfo(item, trackmetadata);
}

@Override
public final void onError(String s, int i)
{
	// Only codes -3 and -1 record the message in lastBadHtml. Other error codes are ignored
	// here.
	if (i == -3 || i == -1)
	{
		this$0.lastBadHtml = s;
	}
}

final Audio442485 this$0;
final AudioItem item;
}
