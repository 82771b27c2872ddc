package com.mivovik.islamicringtonemp3offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ad helpers. Also tracks the audio item reported
 * by the audio service when playback pauses.
 */
public abstract class InterstitialHelperBase {

    static Context appContext;

    /** Current audio item - set by AudioServiceReceiver when playback pauses. */
    static AudioItem currentItem;

    /** Whether the next paused broadcast should capture its current item. */
    static boolean awaitingItem;

    /** Intent extra key for playback state. */
    static final String EXTRA_AUDIO_STATE = "com.mivovik.islamicringtonemp3offline.extra.STATE";
    /** Intent extra key for current item. */
    static final String EXTRA_CURRENT_ITEM = "com.mivovik.islamicringtonemp3offline.extra.CURRENT_ITEM";
    /** Broadcast action for audio state changes. */
    static final String ACTION_STATE_CHANGED = "com.mivovik.islamicringtonemp3offline.broadcast.STATE_CHANGED";

    private static AudioServiceReceiver audioReceiver;

    boolean adsEnabled = true;

    static boolean pendingDisplay;

    /** Code to run once the ad flow has ended. */
    private Runnable pendingAction;

    /**
     * Register a broadcast receiver to listen for audio state changes.
     */
    static void registerAudioReceiver(Context context) {
        // Registers at most once; later calls keep the first receiver and its context.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * Unregister the audio state broadcast receiver.
     */
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Throws IllegalArgumentException if this context never registered the receiver,
                // so unregister with the registering context.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next register call creates a fresh
            // receiver.
            audioReceiver = null;
        }
    }

    /**
     * Tries to display the ad. Depending on the current state, the pendingAction runs
     * before showing, right after showing, or later from onDismissed()/onFailed().
     * If showing the ad fails, the pendingAction is called immediately.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // RUN_BEFORE_SHOW runs the action before the ad is attempted. The ad flow ends below when
        // nothing is shown, or at onDismissed() or onFailed().
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
        }
        // runPendingAction clears the action, so it runs at most once across this method and the
        // callbacks.
        boolean shown = tryShow(activity);
        // nothing was shown, or the action should not wait for a callback
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdController.onAdFinished();
        }
        return shown;
    }

    /**
     * Shows the ad and returns whether it was shown.
     */
    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReady();

    /**
     * executes the pendingAction and clears it - no callback to the AdController.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            // Cleared only after run() returns; if the action throws, it stays set.
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Tells the AdController, and the pendingAction if it waits for it, that the ad has been dismissed.
     */
    protected final void onDismissed() {
        // Under RUN_ON_DISMISS the action waits for dismissal; onFailed leaves it pending until
        // the next show() replaces it.
        if (getState() == AdState.RUN_ON_DISMISS || getState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }

        // The controller is told the flow ended whatever the state.
        AdController.onAdFinished();
    }

    /**
     * Tells the AdController, and the pendingAction if it waits for it, that the ad has failed.
     */
    protected final void onFailed() {
        if (getState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }

        AdController.onAdFinished();
    }

    /**
     * Hook for helpers that need an Activity; does nothing by default.
     */
    protected void onAttach(Activity activity) {
    }

    /**
     * Returns the current state of ads.
     */
    protected abstract int getState();

    protected abstract boolean isLoaded(Activity activity);

    // ═══════════════════════════════════════════════════════════════════
    //  BroadcastReceiver for audio service state
    // ═══════════════════════════════════════════════════════════════════

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_STATE_CHANGED.equals(intent.getAction())) {
                String stateString = intent.getStringExtra(EXTRA_AUDIO_STATE);
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set updates
                        // currentItem; later pauses keep it until the flag is set again.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra(InterstitialHelperBase.EXTRA_CURRENT_ITEM);
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
