/*
 * Passes the outcome of a metadata download for one track to the Audio442330 screen: a result
 * shows that track's info, and an error with code -1 or -3 stores the returned text in
 * lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442330$16 implements MetadataFetchTask.DownloadListener {
	final Audio442330 screen;
	final AudioItem val$currentTrack;

	Audio442330$16(Audio442330 audio442330, AudioItem item) {
		screen = audio442330;
		val$currentTrack = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		screen.showTrackInfo(val$currentTrack, trackmetadata);
	}

	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if(errorCode == -3 || errorCode == -1) {
			screen.lastBadHtml = lastBadHtml;
		}
	}
}
