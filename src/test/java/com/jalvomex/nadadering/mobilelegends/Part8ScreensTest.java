package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The branches that only the screens of part 8 have; their jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part8ScreensTest {
  private Application app;
  private MediaServer server;
  private AppHost host;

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
    host.destroy();
    server.stop();
    Playlist.mediaServer = null;
  }

  /**
   * An asset that can't be opened still shows the info dialog, with the track's title and
   * description and no tags: the fallback helper each of these screens was joined to, with its
   * calls mended to the screen's own members.
   */
  @Test
  public void assetThatCannotBeOpenedShowsTheInfoDialogWithoutTags() throws Exception {
    Class<?>[] screens = {Audio442186.class, Audio442192.class, Audio442203.class, Audio442495.class,
        Audio442499.class, Audio442503.class};
    for (Class<?> screen : screens) {
      ActivityController<? extends Activity> controller = open(screen.asSubclass(Activity.class));
      try {
        AudioItem item = (AudioItem) adapter(controller.get()).getItem(0);
        item.uri = "missing.wav";
        AlertDialog info = trackInfo(controller.get(), 0);
        assertEquals(screen.getSimpleName(), item.title, text(info, R.id.title_text));
        assertEquals(screen.getSimpleName(), item.description, text(info, R.id.description_text));
        assertEquals(screen.getSimpleName(), View.GONE, info.findViewById(R.id.artist_text).getVisibility());
      } finally {
        controller.pause().stop().destroy();
      }
    }
  }

  /**
   * Audio442495's own tag callback (its helper's name is built for 442503): a track without tags
   * shows the info dialog with its title and description, and the artist, album and year hidden.
   */
  @Test
  public void audio442495OwnTagCallbackShowsATrackWithoutTags() throws Exception {
    ActivityController<Audio442495> controller = open(Audio442495.class);
    try {
      AudioItem item = (AudioItem) adapter(controller.get()).getItem(0);
      AlertDialog info = trackInfo(controller.get(), 0);
      assertEquals(item.title, text(info, R.id.title_text));
      assertEquals(item.description, text(info, R.id.description_text));
      for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
        assertEquals(View.GONE, info.findViewById(id).getVisibility());
      }
    } finally {
      controller.pause().stop().destroy();
    }
  }

  private <T extends Activity> ActivityController<T> open(Class<T> screen) throws InterruptedException {
    final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
    settle(() -> adapter(controller.get()) != null && adapter(controller.get()).getItemCount() > 0 && host.isIdle());
    return controller;
  }

  private static PlaylistAdapter adapter(Activity activity) {
    return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
  }

  /** Picks "Track info" of the row's context menu and waits for the info dialog. */
  private AlertDialog trackInfo(Activity activity, int row) throws InterruptedException {
    activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, row, 0, R.string.audio_context_menu_track_info));
    settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Delivers started intents to their services and runs the main looper until done. */
  private void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      host.deliver();
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }
}
