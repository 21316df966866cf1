/*
 * Failure path for a track-info request: a long toast shows the unable_to_get_track_info string,
 * using the screen as its context.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442219$19 implements Runnable {
    final /* synthetic */ Audio442219 screen;

    Audio442219$19(Audio442219 audio442219) {
        this.screen = audio442219;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
