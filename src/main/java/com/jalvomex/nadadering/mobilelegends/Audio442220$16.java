/*
 * Forwards the result of a metadata fetch to the outer Audio442220 to show track info for the
 * captured item; on the two listed error codes it stores the message in lastBadHtml and ignores
 * any other code.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442220$16 implements MetadataFetchTask.DownloadListener
{
	final Audio442220 outer;
	final AudioItem item;

	Audio442220$16(com.jalvomex.nadadering.mobilelegends.Audio442220 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
			case 0xfffffffd:
			case 0xffffffff:
				outer.lastBadHtml = message;
				return;
		}
	}
}
