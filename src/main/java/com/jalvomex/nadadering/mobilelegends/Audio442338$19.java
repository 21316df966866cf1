/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442338$19
        implements Runnable
{

    final Audio442338 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio442338$19(Audio442338 a)
    {
        activity = a;
    }
}
