/*
 * Forwards a metadata result for one item to owner.showTrackInfo; on error it keeps the given html
 * in owner.lastBadHtml only for the codes -3 and -1 and ignores any other code.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataResultListener implements MetadataTask.ResultListener {
  private final Audio442198 owner;
  private final AudioItem item;

  MetadataResultListener(final Audio442198 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final LoadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String trackHtml, int trackId) {
    if (trackId == -3 || trackId == -1) {
      owner.lastBadHtml = trackHtml;
    }
  }
}
