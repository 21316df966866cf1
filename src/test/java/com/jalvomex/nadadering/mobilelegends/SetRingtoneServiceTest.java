/*
 * Runs SetRingtoneService under Robolectric against a content provider registered for the
 * MediaStore authority, which keeps every inserted row and gives each row its own cache file, so
 * the tests can inspect what the service wrote. setUp registers a local receiver that records the
 * action of each RINGTONE_SET or ERROR broadcast. setSound starts the service with an asset
 * AudioItem, the folder and a ringtone type, then polls until a broadcast arrives. Each test then
 * checks the broadcast, the latest toast, the stored row and bytes, and the default sound that
 * RingtoneManager reports.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Asset folder sent as AUDIO_FOLDER; the success test reads FOLDER + "/a.wav" from the app
   * assets to compare bytes.
   */
  private static final String FOLDER = "Audio442168/playlist_867437_245788_442168";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Broadcast actions in arrival order; setSound stops waiting once this list is non-empty, so
   * tests read index 0.
   */
  private final List<String> received = new ArrayList<>();
  private MediaStoreStandIn mediaStore;

  /** The device's MediaStore: each insert gets a row and a file. */
  public static class MediaStoreStandIn extends ContentProvider {
    /**
     * Index i holds the row whose id is i + 1.
     */
    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Parallel to rows: files.get(i) backs the row with id i + 1, so bytes the service writes to
     * that row's URI land in this file.
     */
    final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      files.add(new File(getContext().getCacheDir(), "media" + rows.size()));
      // The id is the new row count, so the first insert returns id 1 and maps to rows.get(0) and
      // the cache file media1.
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
      // The id minus one indexes the list; an id with no row throws IndexOutOfBoundsException.
      return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = files.get((int) ContentUris.parseId(uri) - 1);
      // parseMode turns the caller's mode string into open flags, so a "w" open creates the cache
      // file for the service to fill.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only insert, getType and openFile keep state; query, update and delete return no data.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() {
    // Registers under MediaStore.AUTHORITY so the service's resolver calls reach this provider,
    // and keeps the instance for the assertions.
    mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
    filter.addAction(SetRingtoneService.ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Only broadcasts sent through LocalBroadcastManager are recorded.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getAction());
      }
    }, filter);
  }

  /** Starts the service as a screen does, and waits for its broadcast. */
  private void setSound(String uri, int type) throws InterruptedException {
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Sound A", "", AudioItem.Type.ASSET))
        .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
        .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    // Runs onCreate, then onStartCommand with flags 0 and start id 1.
    Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so broadcasts
    // posted to it are delivered; if none arrives, the test's received.get(0) throws.
    for (int i = 0; i < 500 && received.isEmpty(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void setsAnAssetAsTheRingtone() throws Exception {
    setSound("a.wav", RingtoneManager.TYPE_RINGTONE);
    assertEquals(SetRingtoneService.RINGTONE_SET, received.get(0));
    assertEquals("The ringtone is set", ShadowToast.getTextOfLatestToast());

    ContentValues row = mediaStore.rows.get(0);
    assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("a.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    byte[] asset;
    try (InputStream in = app.getAssets().open(FOLDER + "/a.wav")) {
      asset = new byte[in.available()];
      in.read(asset);
    }
    assertArrayEquals(asset, Files.readAllBytes(mediaStore.files.get(0).toPath()));
    // The expected default is the primary external audio collection URI with id 1, the id of the
    // first inserted row.
    assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1),
        RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void anItemWhoseFileIsMissingSendsAnError() throws Exception {
    setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(SetRingtoneService.ERROR, received.get(0));
    assertEquals("Could not set the notification sound", ShadowToast.getTextOfLatestToast());
    // A missing asset must leave no row and no notification default behind.
    assertEquals(0, mediaStore.rows.size());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }
}
