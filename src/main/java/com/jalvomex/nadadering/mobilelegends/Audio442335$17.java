/*
 * Handles a track info result for the item captured at construction: it clears the pending request
 * and dialog 3, fills the activity's track info fields, stops blinking and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442335$17
  implements TrackInfoCallback
{
  private final Audio442335 activity;
  private final AudioItem item;
  
  Audio442335$17(Audio442335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with blank artist, album and year, so values left from
    // an earlier track are not shown.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.stopBlinking();
    activity.showDialog(2);
  }
}
