/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442227$19 implements Runnable {
    final Audio442227 activity;
    
    Audio442227$19(final Audio442227 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
