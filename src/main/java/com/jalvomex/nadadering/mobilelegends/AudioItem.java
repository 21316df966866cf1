/*
 * Describes one playable track and carries it between components as a Parcelable. Tracks are
 * compared by uri through isSameAs and areSame, while the shared EMPTY sentinel stands for "no
 * current item" and never counts as the same track. The type decides where a player reads the
 * track from: isAsset marks bundled files, isCacheable marks remote files that may be downloaded,
 * and the rest are network sources.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

  /** What a track is; the words in R.array.AudioNNNNNN_track_types are the lower-case names. */
  public enum Type {
    ASSET, REMOTE, LIVE, PODCAST;

    public boolean isLive() {
      return this == LIVE;
    }
  }

  /**
   * A single shared instance, so isSameAs can recognise it by reference.
   */
  private static final AudioItem EMPTY = new AudioItem();

  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  /** Asset path relative to the playlist's folder, or the http(s) URL */
  public String uri;
  public Type type = Type.ASSET;

  public AudioItem() {
  }

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** The shared "no current item" sentinel; it is never the same track as a real item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** True for a remote file, which can be downloaded for offline use. */
  public boolean isCacheable() {
    return type == Type.REMOTE;
  }

  /** True when the uri is a web address worth sharing. */
  public boolean hasWebUri() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** Same track: the same object, or the same uri. The empty sentinel matches nothing. */
  public boolean isSameAs(AudioItem other) {
    if (other == this) {
      return this != EMPTY;
    }
    // Two distinct objects match when their uri values are equal and non-null, e.g. two items both
    // built from "a.mp3"; an item with a null uri matches only itself.
    return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
  }

  /** Null-safe isSameAs. */
  public static boolean areSame(AudioItem first, AudioItem second) {
    return first != null && first.isSameAs(second);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(uri);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.title = in.readString();
      item.description = in.readString();
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.uri = in.readString();
      // valueOf throws IllegalArgumentException for a name that is not a Type constant.
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
