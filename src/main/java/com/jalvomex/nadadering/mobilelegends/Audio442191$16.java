package com.jalvomex.nadadering.mobilelegends;

/**
 * Bound to one owner and one item; results are forwarded to showTrackInfo with both.
 */
final class Audio442191$16 implements MetadataFetchTask.DownloadListener {
  final Audio442191 owner;
  final AudioItem item;

  Audio442191$16(Audio442191 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata loadResult) {
    owner.showTrackInfo(item, loadResult);
  }

  @Override
  public final void onError(String error, int responseCode) {
    // Only codes -3 and -1 keep the error text in lastBadHtml; other errors are dropped.
    if (responseCode == -3 || responseCode == -1) {
      owner.lastBadHtml = error;
    }
  }
}
