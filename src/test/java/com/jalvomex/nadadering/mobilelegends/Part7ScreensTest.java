package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/**
 * The branches that only the screens of part 7 have; their jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part7ScreensTest {

  /**
   * Audio442326 reads a track's tags with a callback of its own (the helper of that name is
   * another screen's): a track without tags shows its title and description, and no artist left
   * from the track shown before it.
   */
  @Test
  public void audio442326TrackWithoutTagsShowsNoArtistOfTheTrackBefore() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestMedia.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppHost host = new AppHost(app);
    String folder = "Audio442326/playlist_867437_245788_442326";
    ActivityController<Audio442326> controller = Robolectric.buildActivity(Audio442326.class).setup();
    Audio442326 activity = controller.get();
    try {
      settle(host, () -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null && host.isIdle());
      // Robolectric names a file-descriptor data source after the descriptor; name the assets'
      // after their place in the package, so that only the first track has tags.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + app.getAssets().openFd(folder + "/a.wav").getStartOffset()),
          android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

      AlertDialog info = trackInfo(host, activity, 0);
      assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      info.dismiss();
      activity.removeDialog(2);

      info = trackInfo(host, activity, 1);
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
      assertEquals(app.getResources().getStringArray(R.array.Audio442326_track_titles)[1],
          ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      assertEquals(app.getResources().getStringArray(R.array.Audio442326_track_descriptions)[1],
          ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    } finally {
      controller.pause().stop().destroy();
      host.destroy();
    }
  }

  /** Picks Track info in the track's context menu; returns the info dialog once it shows. */
  private static AlertDialog trackInfo(AppHost host, Audio442326 activity, int track) throws InterruptedException {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, track);
    String title = activity.getString(R.string.audio_context_menu_track_info);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (title.equals(item.getTitle().toString())) {
        activity.onContextItemSelected(item);
      }
    }
    settle(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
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
