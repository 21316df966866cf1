package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The branches that only the screens of part 6 have; their jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Part6ScreensTest {

  /**
   * Audio442494's playlist service takes the actions its screen sends and answers on the
   * broadcasts its screen listens to, all under the app's package: what it saves, it loads.
   */
  @Test
  public void audio442494PlaylistServiceAnswersUnderTheAppsPackage() {
    Application app = RuntimeEnvironment.getApplication();
    String prefix = "com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.";
    final List<Intent> answers = new ArrayList<>();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_SAVED");
    filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent);
      }
    }, filter);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
    builder.path = "Audio442494/playlist_867437_245788_442494";
    builder.ownerClassName = Audio442494.class.getName();
    Playlist playlist = builder.fromResources(app, R.array.Audio442494_track_files, R.array.Audio442494_track_titles,
        R.array.Audio442494_track_descriptions, R.array.Audio442494_track_types).build();
    Audio442494_PlaylistManager service = Robolectric.buildService(Audio442494_PlaylistManager.class).create().get();

    Audio442494_PlaylistManager.setLoadedPlaylist(playlist);
    Intent save = new Intent(prefix + "action.SAVE", null, app, Audio442494_PlaylistManager.class);
    save.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442494_playlist.json");
    service.onHandleIntent(save);
    Audio442494_PlaylistManager.setLoadedPlaylist(null);
    service.onHandleIntent(Audio442494_PlaylistManager.createLoadIntent(app, "Audio442494_playlist.json"));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED"),
        Arrays.asList(answers.get(0).getAction(), answers.get(1).getAction()));
    assertEquals(playlist.id, answers.get(1).getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID"));
    assertEquals(playlist.size(), Audio442494_PlaylistManager.getLoadedPlaylist().size());
    assertEquals(PlaylistStatus.FRESH, Audio442494_PlaylistManager.getStatus(app));
  }

  /** Audio442180 blinks the elapsed time while paused, and shows it steadily while playing. */
  @Test
  public void audio442180BlinksTheTimeWhilePaused() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MediaServer server = new MediaServer(0).start();
    Playlist.mediaServer = "http://localhost:" + server.getPort();
    TestMedia.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final AppHost host = new AppHost(app);
    ActivityController<Audio442180> controller = Robolectric.buildActivity(Audio442180.class).setup();
    final Audio442180 activity = controller.get();
    final AudioService audio = host.service(AudioService.class);
    try {
      settle(host, () -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null && host.isIdle());
      activity.onItemClick(0);
      settle(host, audio::isPlaying);
      View time = activity.findViewById(R.id.time_current);

      activity.findViewById(R.id.pause).performClick();
      settle(host, audio::isPaused);
      List<Integer> seen = new ArrayList<>();
      for (int i = 0; i < 2; i++) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        seen.add(time.getVisibility());
      }
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), new HashSet<>(seen));

      activity.findViewById(R.id.play).performClick();
      settle(host, audio::isPlaying);
      for (int i = 0; i < 2; i++) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
      }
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
