package com.jalvomex.nadadering.mobilelegends;

/**
 * Listener for when track info has been loaded.
 */
final class AudioActivityTrackInfoCallback implements TrackInfoCallback
{
    final Audio442223 activity;
    final AudioItem item;

    /**
     * Construct with reference to activity
     * 
     * @param activity
     *            the activity
     * @param item
     *            the item whose track info is shown
     */
    AudioActivityTrackInfoCallback(final Audio442223 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 and the pending lookup are cleared first.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        String artist;
        String album;
        String year;

        if (info != null)
        {
            artist = info.artist;
            album = info.album;
            year = info.year;
        }
        else
        {
            // A null info gives empty strings, so the text views never receive null for these
            // fields.
            artist = "";
            album = "";
            year = "";
        }

        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        // Shoutcast text is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }
}
