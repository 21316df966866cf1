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
   * @see com.jalvomex.nadadering.mobilelegends.TrackInfoCallback#get(com.jalvomex.nadadering.mobilelegends.TrackInfo)
   */
  @Override
  public final void get(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio442490.stopRefreshSpinner(activity);
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog. Artist, album and year are cleared so no values from
    // an earlier track remain.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } // end if
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio442490.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    // Saved after the fields are set but before showingTrackInfo, so the stored state has the new
    // fields.
    Audio442490.savePlaybackState(activity);
    activity.showDialog(2);
  } // end get()
} // end Audio442490$17{}
