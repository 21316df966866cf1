package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Branches that only the screens of part 1 (issue 9) have; the jobs themselves are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part1ScreensTest {
  private Application app;
  private MediaServer server;
  private AppHost host;
  private ActivityController<Audio442338> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new MediaServer(0).start();
    Playlist.mediaServer = "http://localhost:" + server.getPort();
    TestMedia.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new AppHost(app);
  }

  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    host.destroy();
    server.stop();
    Playlist.mediaServer = null;
  }

  /** Audio442338 blinks the elapsed time while its track is paused, and shows it steadily while it plays. */
  @Test
  public void elapsedTimeBlinksOnlyWhilePaused() {
    controller = Robolectric.buildActivity(Audio442338.class).setup();
    Audio442338 activity = controller.get();
    AudioService audio = host.service(AudioService.class);
    RecyclerView list = activity.findViewById(R.id.recycler);
    settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && host.isIdle());
    activity.onItemClick(0);
    settle(audio::isPlaying);
    View time = activity.findViewById(R.id.time_current);

    activity.findViewById(R.id.pause).performClick();
    settle(audio::isPaused);
    boolean hidden = false;
    for (int i = 0; i < 4; i++) {
      ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
      hidden |= time.getVisibility() == View.INVISIBLE;
    }
    assertTrue(hidden);

    activity.findViewById(R.id.play).performClick();
    settle(audio::isPlaying);
    for (int i = 0; i < 4; i++) {
      ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
      assertEquals(View.VISIBLE, time.getVisibility());
    }
  }

  /** Delivers started intents to their services and runs the main looper until done, at most 10 s. */
  private void settle(BooleanSupplier done) {
    for (int i = 0; i < 1000; i++) {
      host.deliver();
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }
}
