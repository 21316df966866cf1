/*
 * Download listener that passes fetched metadata to ctx.showTrackInfo for the selected item. On
 * error it only stores the returned HTML in ctx.lastBadHtml and otherwise does nothing.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioItemCallbackA implements MetadataFetchTask.DownloadListener
{

	final Audio442193 ctx; final AudioItem m;
    
    AudioItemCallbackA(Audio442193 aContext, AudioItem aSelectedItem)
	{
    	ctx = aContext;
    	m = aSelectedItem;
    }
	
	@Override final public void onResult(TrackMetadata metadata)
	{
        ctx.showTrackInfo(m, metadata);
	}
	
	@Override final public void onError(String messageHtml, int errorCode)
	{
		// only these two error codes keep the returned text
		if (errorCode == -3
				|| errorCode == -1)
		{
			ctx.lastBadHtml = messageHtml;
		}
	}
}
