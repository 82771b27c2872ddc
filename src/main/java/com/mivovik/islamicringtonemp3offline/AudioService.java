/*
 * Holds only the PlaybackState enum; the private constructor keeps the class from being
 * instantiated.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * The audio player's states, as its STATE_CHANGED broadcasts name them.
 */
final class AudioService {

    enum PlaybackState {
        Playing, Paused, Stopped
    }

    private AudioService() {
    }
}
