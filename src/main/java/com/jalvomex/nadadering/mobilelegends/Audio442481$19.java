/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving the track info fields untouched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442481$19 implements Runnable {
    final Audio442481 outer;

    Audio442481$19(Audio442481 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
