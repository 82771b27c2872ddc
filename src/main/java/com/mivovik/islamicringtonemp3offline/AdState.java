/*
 * Holds four int codes that name when an interstitial runs its pending action; the private
 * constructor keeps the class from being instantiated elsewhere.
 */
package com.mivovik.islamicringtonemp3offline;

/**
 * When an interstitial runs its pending action.
 */
final class AdState {
    /** Before the ad is tried. */
    static final int RUN_BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    static final int RUN_AFTER_SHOW = 1;
    /** When the ad is dismissed. */
    static final int RUN_ON_DISMISS = 2;
    /** When the ad is dismissed or fails. */
    static final int RUN_ON_DISMISS_OR_FAIL = 3;

    private AdState() {
    }
}
