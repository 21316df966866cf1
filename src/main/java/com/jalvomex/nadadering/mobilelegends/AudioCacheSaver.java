package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO(cache)"); }
}
