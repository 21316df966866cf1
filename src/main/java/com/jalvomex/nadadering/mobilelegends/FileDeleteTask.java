/*
 * Deletes one file on AsyncTask's background thread and passes the result to a listener on the
 * main thread.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it did, on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Listener {
    void onFinished(boolean deleted);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; false also covers a file that did not exist.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    listener.onFinished(deleted);
  }
}
