package com.music.tonykakkarsongs;

import android.app.PendingIntent;

/**
 * The service API of the audio cache, implemented by AudioCacheService. Every method works on the
 * current cache; a key ("from") is the audio URI.
 */
public interface AudioCacheApi {

    /**
     * Receives status changes of cache items.
     */
    interface StatusListener {
        // from is the cache key (the audio URI) of the changed item
        void onStatusChanged(String from, CacheItem.Status status);
    }

    boolean queueDownload(String from);

    boolean download(String from, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String from);

    CacheItem getItem(String from);

    boolean containsItem(String from);

    boolean isItemCached(String from);

    String getItemPath(String from);

    String getItemFilename(String from);

    String getCacheFolder();

    void setItemStatus(String from, CacheItem.Status status);

    void setItemProgress(String from, int progress);

    void setItemProgressStatus(String from, int progress, CacheItem.Status status);

    void setItemKeep(String from, boolean keep);
}
