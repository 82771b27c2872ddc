/*
 * A mutable record that the cache keeps for each uri; its fields are package-private, so cache
 * code in this package sets them directly.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * One cached uri: the file it is stored in, its status, its download progress and whether its
 * file was downloaded.
 */
public class CacheItem {

    /**
     * Where an item stands. NONE is the status of an item the cache does not hold.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    String  uri;
    String  path       = "";
    /**
     * A new item stays at NONE until the cache sets a status on it.
     */
    Status  status     = Status.NONE;
    int     progress;
    boolean downloaded;


    CacheItem(final String uri) {
        this.uri = uri;
    }


    /**
     * An item for no uri: no path, status NONE, not downloaded.
     */
    public static CacheItem empty() {
        // Every call builds a new item, so no two callers share the one they get.
        return new CacheItem("");
    }
}
