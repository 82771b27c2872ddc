/*
 * Stand-in for the creative ads service, which is not rebuilt here: the shared instance only.
 */
package com.mivovik.islamicringtonemp3offline;

final class CreativeAds {

    static final class Holder {
        static final CreativeAds INSTANCE = new CreativeAds();
    }
}
