/*
 * A single callback; implementations receive the uri and the status that was just set.
 */
package com.mivovik.islamicringtonemp3offline;

import com.mivovik.islamicringtonemp3offline.CacheItem.Status;

/**
 * Told when the status of a cached uri is set.
 */
public interface CacheListener {

    void onStatusChanged(String fromUri, Status status);
}
