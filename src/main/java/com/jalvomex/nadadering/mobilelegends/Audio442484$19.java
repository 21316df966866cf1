package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442484$19
  implements Runnable
{
  final Audio442484 audio;

  Audio442484$19(Audio442484 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first so that it does not stay open behind the message.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
