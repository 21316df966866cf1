/*
 * Handles a failed track info lookup: it closes dialog 3 and shows a long toast. None of the
 * screen's track info fields are changed.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442288$19
    implements Runnable
{

    final Audio442288 screen;

    @Override
    public final void run()
    {
        // Dialog 3 is closed first.
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio442288$19(Audio442288 audio)
    {
        screen = audio;
    }
}
