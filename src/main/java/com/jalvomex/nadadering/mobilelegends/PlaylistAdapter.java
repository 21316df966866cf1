package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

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

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
    throw new UnsupportedOperationException("TODO(model)");
  }

  /** The AudioItem at position, or null. */
  public Object getItem(int position) { throw new UnsupportedOperationException("TODO(model)"); }

  public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO(model)"); }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO(model)"); }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) { throw new UnsupportedOperationException("TODO(model)"); }

  @Override
  public int getItemCount() { throw new UnsupportedOperationException("TODO(model)"); }
}
