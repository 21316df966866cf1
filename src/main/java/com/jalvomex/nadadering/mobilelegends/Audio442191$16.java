package com.jalvomex.nadadering.mobilelegends;

/**
 * Bound to one owner and one item; results are forwarded to access$3300 with both.
 */
final class Audio442191$16 implements MetadataTask.ResultListener {
  final Audio442191 owner;
  final AudioItem item;

  Audio442191$16(Audio442191 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult loadResult) {
    Audio442191.access$3300(owner, item, loadResult);
  }

  @Override
  public final void onError(String error, int responseCode) {
    // Only codes -3 and -1 keep the error text in lastBadHtml; other errors are dropped.
    if (responseCode == -3 || responseCode == -1) {
      owner.lastBadHtml = error;
    }
  }
}
