package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

// Referenced classes of package com.jalvomex.nadadering.mobilelegends:
//            Audio442222

final class Audio442222$19
        implements Runnable {

    final Audio442222 owner; // synthetic field

    Audio442222$19(Audio442222 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first so the message is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
