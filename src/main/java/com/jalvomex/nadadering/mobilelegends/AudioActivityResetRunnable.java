package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the item's title and description with every other track field blank. The pending lookup
 * is cleared and the blinking stopped first.
 */
final class AudioActivityResetRunnable implements Runnable
{
    final Audio442223 activity;
    final AudioItem item;

    AudioActivityResetRunnable(final Audio442223 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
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
