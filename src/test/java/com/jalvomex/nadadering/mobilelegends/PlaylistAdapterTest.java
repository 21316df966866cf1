/*
 * Builds a five-track playlist of asset, remote and live tracks and swaps in a cache map that
 * answers from a local HashMap. It then binds a PlaylistAdapter to a RecyclerView and lays the
 * view out so that every row exists as a child. The test checks three things: the current row is
 * bold, tapping a row reports its position to the click listener, and each row's context menu
 * holds the listener's entry followed by entries that depend on the row's type and cache state.
 * The static cache slot is cleared at the end.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

  @Test
  public void rowsTapsAndContextMenus() {
    Context context = RuntimeEnvironment.getApplication();
    // The four arrays are parallel, one element per track: uri, title, description and type.
    // Position i in each array describes the same track.
    Playlist playlist = new Playlist.PlaylistExpander("Screen", "Screen/playlist").addTracks(
        new String[] {"a.wav", "http://h/b.wav", "http://h/c.wav", "http://h/live", "http://h/d.wav"},
        new String[] {"A", "B", "C", "Live", "D"}, new String[] {"a", "b", "c", "live", "d"},
        new String[] {"asset", "remote", "remote", "live", "remote"}).build();
    // Index 1 is the "B" row, which the checks below expect in bold.
    playlist.setCurrentIndex(1);
    final Map<String, CacheItem> cached = new HashMap<>();
    // Rows 0 and 1 have no entry in this map, so the cache answers null for them. Row 2 is paused
    // and downloaded, row 3 is playing and row 4 is downloading.
    cached.put("http://h/c.wav", cacheItem(CacheItem.CacheState.PAUSED, true));
    cached.put("http://h/live", cacheItem(CacheItem.CacheState.PLAYING, false));
    cached.put("http://h/d.wav", cacheItem(CacheItem.CacheState.DOWNLOADING, false));
    AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap(null) {
      @Override
      public CacheItem getItem(String uri) {
        return cached.get(uri);
      }
    });
    // A one-element array lets the lambda record the clicked position, because a lambda cannot
    // assign a local variable.
    final int[] clicked = {-1};
    RecyclerView recycler = new RecyclerView(context);
    recycler.setLayoutManager(new LinearLayoutManager(context));
    // The context-menu listener adds its own entry in group 6 with the row position as item id.
    // With simple_list_item_2, each row shows the title in text1 and the description in text2.
    recycler.setAdapter(new PlaylistAdapter(context, position -> clicked[0] = position,
        (menu, position) -> menu.add(6, position, 0, "Track info"), playlist, android.R.layout.simple_list_item_2));
    // Without an exact measure and layout the RecyclerView creates no children, and getChildAt
    // would return null. A height of 2000 px leaves room for all five rows.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);

    TextView current = (TextView) recycler.getChildAt(1).findViewById(android.R.id.text1);
    assertEquals("B", current.getText().toString());
    assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
    Typeface other = ((TextView) recycler.getChildAt(0).findViewById(android.R.id.text1)).getTypeface();
    // A row that is not current may have no typeface set at all, so either null or NORMAL counts
    // as not bold.
    assertTrue(other == null || other.getStyle() == Typeface.NORMAL);
    assertEquals("a", ((TextView) recycler.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    recycler.getChildAt(2).performClick();
    assertEquals(2, clicked[0]);

    // Each entry lists the group ids for one row. Group 6 always comes first because the listener
    // adds it first. The remaining groups come from the adapter: row 0 (asset) and row 1 (remote,
    // no cache entry) both get 14, row 1 also gets 11 and 12, row 2 (paused, downloaded) gets 14,
    // 17, 18 and 19, row 3 (live, playing) gets 16 in place of 14, and row 4 (downloading) gets 14
    // and 13.
    String[] expected = {"[6, 14]", "[6, 14, 11, 12]", "[6, 14, 17, 18, 19]", "[6, 16, 17, 18]", "[6, 14, 13]"};
    for (int i = 0; i < expected.length; i++) {
      ContextMenu menu = new ContextMenuBuilder(context);
      recycler.getChildAt(i).createContextMenu(menu);
      List<Integer> groups = new ArrayList<>();
      for (int j = 0; j < menu.size(); j++) {
        groups.add(menu.getItem(j).getGroupId());
        // Every entry, whether from the listener or from the adapter, must carry the row's
        // position as its item id.
        assertEquals(i, menu.getItem(j).getItemId());
      }
      assertEquals(expected[i], groups.toString());
    }
    AudioCacheService.putCache("audio_cache.dat", null);
  }

  /**
   * Builds a cache entry with only its state and its cached flag set, by writing the fields
   * directly.
   */
  private static CacheItem cacheItem(CacheItem.CacheState state, boolean downloaded) {
    CacheItem item = new CacheItem();
    item.state = state;
    item.cached = downloaded;
    return item;
  }
}
