/*
 * Each stage (loading, expanding, saving) has a running value followed by its outcomes; UNKNOWN is
 * listed first, outside any stage.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * The states a playlist manager goes through, as it records them.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
