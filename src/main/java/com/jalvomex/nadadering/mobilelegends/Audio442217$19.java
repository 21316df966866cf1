package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442217$19 implements Runnable {
    
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        screen.removeDialog(3);
        // Needs a thread with a Looper, normally the UI thread. No track fields are changed, so
        // any earlier track info stays as it was.
        Toast.makeText(screen, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    // Refers to the activity that invoked this listener.
    final Audio442217 screen;
    
    
    Audio442217$19(final Audio442217 audio_activity) {
        screen = audio_activity;
    }
}
