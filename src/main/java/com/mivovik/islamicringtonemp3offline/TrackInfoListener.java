/*
 * One callback that carries a track's tags once they have been read.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * Takes the tags read from a track's file; null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
