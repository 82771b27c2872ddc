/*
 * Stand-in for the ad controller, which is not rebuilt here: it is told when ads start up and when
 * an ad flow has ended, and has nothing to do with either.
 */
package com.mivovik.islamicringtonemp3offline;

final class AdController {

    private AdController() {
    }

    static void initialize() {
    }

    static void onAdFinished() {
    }
}
