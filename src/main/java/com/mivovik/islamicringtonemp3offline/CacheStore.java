/*
 * Callers look items up by uri and change one field of an item at a time. The setters key items by
 * their file argument, while lookups take either a uri or a file. setProgressAndStatus changes
 * both values in one call.
 */
package com.mivovik.islamicringtonemp3offline;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;

/**
 * The audio cache: items by uri, the folder their files go in, and a listener for status changes.
 */
public interface CacheStore {

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String file, int progress);

    void setProgressAndStatus(String file, int progress, Status status);

    void setStatus(String file, Status status);

    void setPath(String file, String path);

    void setDownloadFlag(String file, boolean flag);

    boolean hasItem(String fromUri);

    boolean isCached(String file);

    Status getStatus(String file);

    String getFilePath(String file);

    String getFileName(String file);

    String makeTempPath(String fromUri);
}
