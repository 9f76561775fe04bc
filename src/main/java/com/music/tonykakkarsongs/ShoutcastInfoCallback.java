package com.music.tonykakkarsongs;

/**
 * Receives the SHOUTcast status of a live stream and shows it in the track info dialog.
 */
class ShoutcastInfoCallback {
    final Audio524814 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio524814 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread; info is null when the stream gave no status.
     */
    void onShoutcastInfo(ShoutcastInfo info) {
        if (info == null) {
            // Remember the stream, so isNewHtml skips the fetch next time.
            activity.lastBad7HtmlUri = item.uri;
            info = ShoutcastInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
