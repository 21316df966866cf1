/*
 * Opens dialog 2 for the item with only its title and description, after clearing dialog 3, the
 * pending request and every fetched field, the same updates the track info callback makes when it
 * gets a null result.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442335$18
  implements Runnable
{
  private final Audio442335 activity;
  private final AudioItem item;
  
  Audio442335$18(Audio442335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.stopBlinking();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
