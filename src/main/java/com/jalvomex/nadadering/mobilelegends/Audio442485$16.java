package com.jalvomex.nadadering.mobilelegends;

final class Audio442485$16 implements MetadataDownloader.DownloadListener
{

Audio442485$16(Audio442485 audio445, AudioItem s)
{
	this$0 = audio445;
	item = s;
}

@Override
public final void onMetadataReady(TrackMetadata trackmetadata)
{
	Audio442485.access$3300(this$0, item, trackmetadata);
}

@Override
public final void onError(String s, int i)
{
	// Only codes -3 and -1 record the message in downloadError. Other error codes are ignored
	// here.
	if (i == -3 || i == -1)
	{
		this$0.downloadError = s;
	}
}

final Audio442485 this$0;
final AudioItem item;
}
