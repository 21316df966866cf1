/*
 * Receives the metadata task's outcome for one track and passes a result to
 * Audio442501.showTrackInfo, together with the owner and the item.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataListener implements MetadataTask.ResultListener {
    MetadataListener(Audio442501 audio, AudioItem item) {
      owner = audio;
      this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
      Audio442501.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String html, int code) {
      // Only error codes -3 and -1 record the HTML on the owner; any other code is ignored.
      if(code == -3 || code == -1) {
        owner.lastBadHtml = html;
      }
    }
    
    final Audio442501 owner;
    final AudioItem item;
  }
