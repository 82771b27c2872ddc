/*
 * An immutable pair handed to a DownloadListener; a null path means no file was obtained.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * How a track's fetch ended: its uri and the local path, null when the fetch failed.
 */
final class DownloadResult {

    final String uri;
    final String path;

    DownloadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
