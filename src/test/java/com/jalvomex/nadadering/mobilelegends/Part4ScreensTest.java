package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The branches that only the screens of part 4 have; their jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part4ScreensTest {

  /**
   * Audio442330 shows the info dialog with the track's own title and description when its asset
   * can't be opened (it used to only close the progress dialog).
   */
  @Test
  public void audio442330ShowsTheTracksOwnInfoWhenItsAssetCantBeOpened() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MediaServer server = new MediaServer(0).start();
    Playlist.mediaServer = "http://localhost:" + server.getPort();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final AppHost host = new AppHost(app);
    ActivityController<Audio442330> controller = Robolectric.buildActivity(Audio442330.class).setup();
    final Audio442330 activity = controller.get();
    try {
      final RecyclerView recycler = activity.findViewById(R.id.recycler);
      settle(host, () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0 && host.isIdle());
      AudioItem asset = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
      assertTrue(asset.isAsset());
      asset.uri = "missing.wav";

      activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 0, 0, "track info"));
      settle(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
      AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(asset.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      assertEquals(asset.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    } finally {
      controller.pause().stop().destroy();
      host.destroy();
      server.stop();
      Playlist.mediaServer = null;
    }
  }

  /** Delivers started intents to their services and runs the main looper until done. */
  private static void settle(AppHost host, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      host.deliver();
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }
}
