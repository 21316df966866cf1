package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442328$19 implements Runnable {
    final Audio442328 this$0;

    Audio442328$19(Audio442328 audio442328) {
        this.this$0 = audio442328;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
