/*
 * Binds a Playlist to a RecyclerView, inflating the screen's row layout and filling
 * android.R.id.text1 and text2 with each track's title and description, the current track in bold.
 * A click on a row goes to the ItemClickListener. A long press first lets the ContextMenuListener
 * add its entries, then adds play, stop and download entries whose group ids name the action and
 * whose item ids carry the row position. setPlaylist swaps the data and rebinds every row.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the rows of the layout a screen passes. A tap plays, a long press
 * opens the track's context menu, to which the adapter adds the offline-cache entries (groups 11
 * to 19) that fit the track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayoutRes;
  /**
   * Null shows an empty list; getItem and getItemCount check for it.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  /** The AudioItem at position, or null. */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read at click time, so the listener gets the row's current position, or
        // RecyclerView.NO_POSITION (-1) while the adapter is updating.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = holder.getAdapterPosition();
        menuListener.onCreateContextMenu(menu, position);
        // The listener's entries come first, so the cache entries follow them in the menu.
        addCacheEntries(menu, position);
      }
    });
    return holder;
  }

  /**
   * Adds the play and offline-cache entries that fit the track's state in the cache of
   * "audio_cache.dat"; a track the cache does not know counts as stopped and not downloaded.
   */
  private void addCacheEntries(ContextMenu menu, int position) {
    // A NO_POSITION or stale position gives null and adds no entries.
    AudioItem item = (AudioItem) getItem(position);
    if (item == null) {
      return;
    }
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : null;
    // Example: a track the cache does not know counts as NONE, so it gets Play and, if it is
    // cacheable and not live, Download and play and Download.
    CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
    boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
    if (playing) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
    } else {
      menu.add(14, position, 0, R.string.audio_context_menu_play);
    }
    // Stop is offered only while the track is playing, streaming or paused.
    if (playing || state == CacheItem.CacheState.PAUSED) {
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    if (playing || state == CacheItem.CacheState.PAUSED || state == CacheItem.CacheState.STOPPED) {
      menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
    }
    // Download entries are shown only for cacheable tracks that are not live: a queued or
    // downloading track gets cancel, a cached one gets delete, and anything else gets both
    // download entries.
    if (item.isCacheable() && !item.type.isLive()) {
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      } else if (cacheItem != null && cacheItem.cached) {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      } else {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // A playlist is set whenever rows are bound, because getItemCount reports 0 without one.
    AudioItem item = playlist.getItem(position);
    TextView title = (TextView) holder.itemView.findViewById(android.R.id.text1);
    title.setText(item.title);
    // NORMAL is set explicitly because a recycled view keeps the bold of the row it last showed.
    title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }
}
