/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(final Audio442215 a) {
        this.owner = a;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio442215 owner;
}
