package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The branches that only the screens of part 5 have; their jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part5ScreensTest {

  /**
   * Audio442496 keeps its own tag callback and asset fallback (their helper names are built for
   * other screens): a remote file without tags, and an asset that can't be opened, each show the
   * info dialog with the track's title and description and without artist, album or year.
   */
  @Test
  public void audio442496ShowsTrackInfoWithoutTags() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MediaServer server = new MediaServer(0).start();
    Playlist.mediaServer = "http://localhost:" + server.getPort();
    AppHost host = new AppHost(app);
    ActivityController<Audio442496> controller = Robolectric.buildActivity(Audio442496.class).setup();
    Audio442496 screen = controller.get();
    try {
      int remote = 3;
      screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, remote, 0, R.string.audio_context_menu_track_info));
      assertInfoDialog(screen, app.getResources().getStringArray(R.array.Audio442496_track_titles)[remote],
          app.getResources().getStringArray(R.array.Audio442496_track_descriptions)[remote]);

      screen.pendingItem = new AudioItem("missing.wav", "Missing", "Not bundled", AudioItem.Type.ASSET);
      screen.showDialog(3);
      assertInfoDialog(screen, "Missing", "Not bundled");
    } finally {
      controller.pause().stop().destroy();
      host.destroy();
      server.stop();
      Playlist.mediaServer = null;
    }
  }

  /** Waits for the info dialog, checks it and closes it as ScreenJobsTest does. */
  private static void assertInfoDialog(Audio442496 screen, String title, String description) throws InterruptedException {
    for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
      assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }
    info.dismiss();
    screen.removeDialog(2);
  }
}
