/*
 * Receives the track info lookup result for one item: clears the activity's pending lookup fields,
 * copies title and description from the item and artist, album and year from the result, then
 * replaces dialog 3 with dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

/** Callback that shows the info of a track. */
final class Audio442490$17 implements TrackInfoCallback {
  final Audio442490 activity;
  final AudioItem item;
  Audio442490$17(Audio442490 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
  }

  /* (non-Javadoc)
   * @see com.jalvomex.nadadering.mobilelegends.TrackInfoCallback#onTrackInfo(com.jalvomex.nadadering.mobilelegends.TrackInfo)
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      // A null result still shows the info, with these three fields set to empty strings instead
      // of null.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } // end if
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.stopTitleBlink();
    activity.showDialog(2);
  } // end onTrackInfo()
} // end Audio442490$17{}
