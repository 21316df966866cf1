package com.jalvomex.nadadering.mobilelegends;

/** Shows the track info with only the item's title and description. */
final class Audio442490$18 implements Runnable {
  final Audio442490 activity;
  final AudioItem item;
  Audio442490$18(Audio442490 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.stopTitleBlink();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Artist, album, year and shoutcast are always empty on this path; only the title and
    // description come from the item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  } // end run()
} // end Audio442490$18{}
