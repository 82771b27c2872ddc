/*
 * Stand-in for the interstitial of an ad network, which is not rebuilt here: no ad is ever ready,
 * loaded or shown, so show() runs its action at once.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.Activity;

final class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected int getState() {
        return AdState.RUN_AFTER_SHOW;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return false;
    }
}
