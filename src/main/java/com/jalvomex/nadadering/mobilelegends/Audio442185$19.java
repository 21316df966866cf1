package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class Audio442185$19 implements Runnable {
    final Audio442185 activity;

    Audio442185$19(Audio442185 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
