/*
 * Forwards the outcome of a metadata download for one item to the owning Audio442186. A result
 * goes to showTrackInfo, and error text is stored only for some codes.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackCallback
    implements MetadataFetchTask.DownloadListener{

    final Audio442186 owner;
    final AudioItem item;

    TrackCallback(Audio442186 owner,
                  AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result){
        owner.showTrackInfo(item, result);
    }

    // The text is kept only for result codes -3 and -1.
    @Override
    public final void onError(String result, int resultCode){
        if(resultCode == -3 || resultCode == -1){
            // Other codes leave lastHtml unchanged, so text stored by an earlier error survives.
            owner.lastHtml = result;
        }
    }

}
