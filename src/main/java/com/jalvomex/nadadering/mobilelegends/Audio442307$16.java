package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$16 implements MetadataFetchTask.DownloadListener {

	final AudioItem val$item;
	final Audio442307 screen;

	Audio442307$16(Audio442307 screen, AudioItem audioitem) {
		this.screen = screen;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this.screen.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;

		// Only codes -3 and -1 keep the URL in lastBadHtml; every other status is ignored.
		case -3: 
		case -1: 
			this.screen.lastBadHtml = url;
			break;
		}
	}
}
