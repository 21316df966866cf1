/*
 * Receives the outcome of a metadata lookup for one AudioItem on behalf of an Audio442306
 * activity. Results go to access$3300 with that item; only error codes -1 and -3 keep the returned
 * html in lastBadHtml, and other codes are ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442306$16 implements MetadataTask.ResultListener {
	final Audio442306 activity;
	final AudioItem item;

	Audio442306$16(final Audio442306 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@SuppressWarnings( "synthetic-access" )
	@Override public final void onResult(final LoadResult result ) {
		Audio442306.access$3300( this.activity, this.item, result );
	}

	@SuppressWarnings( "synthetic-access" )
	@Override public final void onError(final String html,
	                                    final int errCode ) {
		switch( errCode ) {
		case -1:
		case -3:
			this.activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
