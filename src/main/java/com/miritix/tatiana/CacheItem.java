package com.miritix.tatiana;

/**
 * One track in the download cache. fileName is the name of its file in the cache directory, and
 * available says the file is there to play.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean available;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The playback position to go on from, in ms.
     */
    public int progress;

    /**
     * A new item each time, so a caller that changes it changes no one else's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
