/*
 * Drives Audio442494_PlaylistManager directly through onHandleIntent: a SAVE of the loaded
 * playlist, then a LOAD of the same file. A receiver registered with LocalBroadcastManager
 * collects the broadcasts the service sends back. The playlist comes from the screen's own
 * resource arrays, with the folder and owner the screen would set. The checks are that both
 * answers arrive in order under the app's package, that the LOAD answer names the playlist's id,
 * and that the loaded playlist and the service status reflect the file.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The action and broadcast names of Audio442494's playlist service, whose names in the first
 * commit were under another package; the screens' jobs are ScreenJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceActionsTest {

  /**
   * Audio442494's playlist service takes the actions its screen sends and answers on the
   * broadcasts its screen listens to, all under the app's package: what it saves, it loads.
   */
  @Test
  public void audio442494PlaylistServiceAnswersUnderTheAppsPackage() {
    Application app = RuntimeEnvironment.getApplication();
    // Action and broadcast names take this screen-specific prefix. The extra keys below use the
    // shared PlaylistManager prefix without the screen name.
    String prefix = "com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.";
    final List<Intent> answers = new ArrayList<>();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_SAVED");
    filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
    // An intent filter matches only if every category of the intent is in the filter, so DEFAULT
    // is added in case the service's broadcasts carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent);
      }
    }, filter);
    // Sets path and ownerClassName by hand, as the screen does, so the playlist gets the screen's
    // id and folder.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
    builder.path = "Audio442494/playlist_867437_245788_442494";
    builder.ownerClassName = Audio442494.class.getName();
    Playlist playlist = builder.fromResources(app, R.array.Audio442494_track_files, R.array.Audio442494_track_titles,
        R.array.Audio442494_track_descriptions, R.array.Audio442494_track_types).build();
    // Only onCreate runs. Each action below is then handled synchronously on the test thread, in
    // call order, instead of through started intents.
    Audio442494_PlaylistManager service = Robolectric.buildService(Audio442494_PlaylistManager.class).create().get();

    // setLoadedPlaylist is static, and SAVE writes whichever playlist is currently set there to
    // the named file.
    Audio442494_PlaylistManager.setLoadedPlaylist(playlist);
    Intent save = new Intent(prefix + "action.SAVE", null, app, Audio442494_PlaylistManager.class);
    save.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442494_playlist.json");
    service.onHandleIntent(save);
    // Clearing the loaded playlist before LOAD means the size check below can only pass if the
    // playlist was read back from the saved file.
    Audio442494_PlaylistManager.setLoadedPlaylist(null);
    service.onHandleIntent(Audio442494_PlaylistManager.createLoadIntent(app, "Audio442494_playlist.json"));
    // LocalBroadcastManager delivers broadcasts through a handler on the main looper, so the
    // receiver runs only once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED"),
        Arrays.asList(answers.get(0).getAction(), answers.get(1).getAction()));
    // The LOAD broadcast identifies the playlist by id, and that id must match the id of the
    // playlist that was saved.
    assertEquals(playlist.id, answers.get(1).getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID"));
    assertEquals(playlist.size(), Audio442494_PlaylistManager.getLoadedPlaylist().size());
    // A successful load leaves the service reporting the FRESH status.
    assertEquals(PlaylistStatus.FRESH, Audio442494_PlaylistManager.getStatus(app));
  }
}
