package com.music.tonykakkarsongs;

/**
 * One entry of an AudioCacheMap: the cache state of a single audio URI. Items handed out by the
 * map are copies, so reading one never races with changes to the map.
 */
public class CacheItem {

    /**
     * Cache and playback status of an item.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * Gets the status with the given name.
         *
         * @param name enum constant name
         * @return status, NONE for a null or unknown name
         */
        static Status fromName(String name) {
            if (name != null) {
                for (Status status : values()) {
                    if (status.name().equals(name))
                        return status;
                }
            }
            return NONE;
        }
    }

    String uri;                     // cache key (audio URI)
    boolean keep;                   // true when the downloaded file is kept
    Status status = Status.NONE;    // current status
    String filePath = "";           // path of the downloaded file, "" when none
    int progress;                   // download progress
    long accessTime;                // last access time (System.currentTimeMillis), for eviction and merge

    CacheItem(String uri) {
        this.uri = (uri != null ? uri : "");
    }

    CacheItem(CacheItem other) {
        uri = other.uri;
        keep = other.keep;
        status = other.status;
        filePath = other.filePath;
        progress = other.progress;
        accessTime = other.accessTime;
    }

    /**
     * Gets a new item standing for a URI that is not in the cache.
     *
     * @return item with no key, status NONE and no path
     */
    static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Checks if the item has a downloaded file: downloaded or kept, with a path.
     *
     * @return true if cached
     */
    boolean isCached() {
        return (keep || status == Status.DOWNLOADED) && filePath != null && filePath.length() > 0;
    }
}
