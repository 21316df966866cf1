/*
 * Repeats a Runnable on the main thread every 500 ms between start() and stop(), using one
 * self-posting Runnable and a running flag.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a steady pace between start() and stop(); the screens
 * blink the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
  private static final long PERIOD_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkTimer(final Runnable runnable) {
    tick = new Runnable() {
      @Override
      public void run() {
        // A tick already dequeued when stop() ran sees the flag and neither runs nor reposts.
        if (running) {
          runnable.run();
          handler.postDelayed(this, PERIOD_MILLIS);
        }
      }
    };
  }

  public void start() {
    if (!running) {
      running = true;
      // The first run comes one period after start, not at once.
      handler.postDelayed(tick, PERIOD_MILLIS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
