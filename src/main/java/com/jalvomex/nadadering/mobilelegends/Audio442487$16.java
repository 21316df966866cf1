/*
 * Passes a metadata download's result to the activity for this item. On error it keeps the
 * returned HTML in lastBadHtml only for result codes -3 and -1 and ignores every other code.
 */
package com.jalvomex.nadadering.mobilelegends;

import com.jalvomex.nadadering.mobilelegends.MetadataFetchTask.DownloadListener;

final class Audio442487$16 implements DownloadListener {
	final Audio442487 activity;
	final  AudioItem item;

	Audio442487$16( final Audio442487 parentObject, final AudioItem item ) {
		activity = parentObject;
		this.item = item;
	}

	@Override
	public final void onResult( final TrackMetadata trackInfo ) {
		activity.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( final String badHtml, final int resultCode ) {
		switch ( resultCode ) {
		case -3:
		case -1:
			activity.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
