package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO(cache)"); }
}
