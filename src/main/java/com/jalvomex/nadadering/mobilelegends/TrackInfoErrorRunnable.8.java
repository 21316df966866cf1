/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio442503 owner;

    TrackInfoErrorRunnable(Audio442503 audio442503) {
        this.owner = audio442503;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
