/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442325$19

    implements Runnable {

    final Audio442325 outer;

    Audio442325$19 (final Audio442325 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        Toast toast;
        outer.removeDialog(3);
        toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

}
