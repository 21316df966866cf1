package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
 * Branches that only the screens of part 2 (issue 10) have; the jobs themselves are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part2ScreensTest {
  private Application app;
  private MediaServer server;
  private AppHost host;
  private ActivityController<? extends Activity> controller;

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

  /** Audio442331's own tag callback: a track without tags shows its title and description only. */
  @Test
  public void trackWithoutTagsShowsItsTitleAndDescription() {
    Activity activity = open(Audio442331.class);
    assertInfoDialog(activity, 1, "Lobby Music two", "Another bundled sound");
  }

  /** Audio442242 hands its tag callback "no tags" when an asset can't be opened. */
  @Test
  public void assetThatCannotBeOpenedShowsItsTitleAndDescription() {
    Activity activity = open(Audio442242.class);
    host.service(AudioService.class).getPlaylist().folder = "no_such_folder";
    assertInfoDialog(activity, 0, "Hero Voices one", "A short bundled sound");
  }

  private Activity open(Class<? extends Activity> screen) {
    controller = Robolectric.buildActivity(screen).setup();
    RecyclerView list = controller.get().findViewById(R.id.recycler);
    settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && host.isIdle());
    return controller.get();
  }

  /** Picks Track info in the row's context menu and checks the info dialog that follows. */
  private void assertInfoDialog(Activity activity, int row, String title, String description) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    ((PlaylistAdapter.ContextMenuListener) activity).onCreateContextMenu(menu, row);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
        activity.onContextItemSelected(item);
      }
    }
    settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    info.dismiss();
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
