/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast when posted to
 * run.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class AudioActivityToastRunnable implements Runnable
{
    final Audio442223 activity;

    AudioActivityToastRunnable(final Audio442223 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
