/*
 * read opens the file with MediaMetadataRetriever, pulls five text tags and wraps them through the
 * private constructor. Callers therefore get fields that are never null.
 */
package com.mivovik.islamicringtonemp3offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file at path; a missing tag reads as "".
     *
     * @return the tags, or null when the file has none of them
     * @throws RuntimeException when the file cannot be read
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path throws IllegalArgumentException, which leaves through finally without a
            // result.
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file with no tags at all returns null rather than an object full of empty fields.
            if (title == null && artist == null && album == null && year == null && genre == null) {
                return null;
            }
            return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year), orEmpty(genre));
        } finally {
            try {
                // In finally, so the retriever is released on every exit: the normal return, the
                // null return and an exception from setDataSource.
                retriever.release();
            } catch (IOException e) {
                // A failed release is only printed, so it never replaces the result or an
                // exception already in flight.
                e.printStackTrace();
            }
        }
    }

    private static String orEmpty(String tag) {
        return tag == null ? "" : tag;
    }
}
