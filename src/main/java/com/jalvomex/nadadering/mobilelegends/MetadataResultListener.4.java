/*
 * Receives a metadata task's result for one audio item and hands it, with that item, to
 * Audio442331.showTrackInfo.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataResultListener implements MetadataTask.ResultListener {
    final Audio442331 outerClassInstance;
    final AudioItem sourceItem;
    
    MetadataResultListener(final Audio442331 outerInstance, final AudioItem item) {
        outerClassInstance = outerInstance;
        sourceItem = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audio442331.showTrackInfo(outerClassInstance, sourceItem, loadResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            outerClassInstance.lastBadHtml = html;
        }
    }
    
}
