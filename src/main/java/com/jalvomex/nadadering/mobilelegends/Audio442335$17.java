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
  
  /**
   * Replaces every track info field before showing dialog 2, using empty strings when no info came
   * back. The shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio442335.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.album;
      activity.trackInfoAlbum = trackInfo.year;
      activity.trackInfoYear = trackInfo.company;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio442335.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio442335.access$5500(activity);
    activity.showDialog(2);
  }
}
