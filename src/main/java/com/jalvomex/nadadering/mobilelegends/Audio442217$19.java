package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442217$19 implements Runnable {
    
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        this$0.removeDialog(3);
        // Needs a thread with a Looper, normally the UI thread. No track fields are changed, so
        // any earlier track info stays as it was.
        Toast.makeText(this$0, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    // Refers to the activity that invoked this listener.
    final Audio442217 this$0;
    
    
    Audio442217$19(final Audio442217 audio_activity) {
        this$0 = audio_activity;
    }
}
