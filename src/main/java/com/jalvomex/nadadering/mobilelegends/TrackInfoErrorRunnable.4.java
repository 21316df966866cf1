/*
 * Closes the activity's dialog 3 and shows a long toast (Toast.LENGTH_LONG is 1) saying track info
 * could not be retrieved.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio442242 activity;
    
    TrackInfoErrorRunnable(final Audio442242 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
