/*
 * Forwards a successful lookup result, paired with its item, to the outer object. On error it
 * keeps the reason in lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackLookupAdapter implements MetadataTask.ResultListener {

	final AudioItem item;
	final Audio442504 outer;

	TrackLookupAdapter(Audio442504 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void onResult(LoadResult html) {
		outer.handleTrackLookupResponse(item, html);
	}

	@Override
	public void onError(String reason, int code) {
		if (code == -3 || code == -1) {
			outer.lastBadHtml = reason;
		}
	}
}
