package com.miritix.tatiana;

/**
 * The marks a client may set on the cache's items, each keyed by the track's URL.
 */
public interface AudioCacheInterface {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemAvailable(String url, boolean available);
}
