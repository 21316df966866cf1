package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442214$19 implements Runnable {
   final Audio442214 screen;

   Audio442214$19(Audio442214 activity) {
      this.screen = activity;
   }

   @Override
   public final void run() {
      this.screen.removeDialog(3);
      // Dialog 3 is removed first, so no dialog is left showing.
      Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
