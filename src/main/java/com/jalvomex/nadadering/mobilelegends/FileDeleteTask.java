package com.jalvomex.nadadering.mobilelegends;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread and reports whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Listener {
    void onFinished(boolean deleted);
  }

  public FileDeleteTask(Listener listener) {
  }

  @Override
  protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO(cache)"); }
}
