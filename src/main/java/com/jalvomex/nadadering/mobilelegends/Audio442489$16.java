/*
 * Receives a metadata download result for one captured item and passes it with that item to
 * owner.showTrackInfo; for error codes -3 and -1 it stores the message text in owner.lastHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442489$16 implements MetadataFetchTask.DownloadListener {

	final Audio442489 owner;
	final AudioItem item;
	
	Audio442489$16(Audio442489 audio442489, AudioItem audioItem) {
        owner = audio442489;
        item = audioItem;
    }

	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				owner.lastHtml = s;
                break;

			// Other error codes are ignored.
			default:
				break;
		}
	}
}
