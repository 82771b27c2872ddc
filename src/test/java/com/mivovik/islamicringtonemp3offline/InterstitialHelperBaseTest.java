/*
 * Checks how InterstitialHelperBase orders a caller's action against showing an ad, and how its
 * static audio receiver keeps a paused item. The test subclass answers every hook from two fixed
 * values. The events list records order: "shown" when tryShow is called and "action" when the
 * callback runs.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /**
     * Shared by the subclass and the action lambda, and cleared between phases so each assertion
     * sees only its own steps.
     */
    private final List<String> events = new ArrayList<String>();

    /** Stands for an ad network whose ad shows (or not) in the given state. */
    private final class TestInterstitial extends InterstitialHelperBase {
        final int state;
        final boolean shows;

        TestInterstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            events.add("shown");
            // The return value stands in for whether the ad really appeared, so a failed show can
            // be simulated.
            return shows;
        }

        @Override
        protected boolean isReady() {
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isLoaded(Activity activity) {
            return shows;
        }
    }

    private TestInterstitial show(int state, boolean shows) {
        TestInterstitial interstitial = new TestInterstitial(state, shows);
        // The activity may be null here because the test subclass never uses it; show must report
        // the same outcome that tryShow gave.
        assertEquals(shows, interstitial.show(null, () -> events.add("action")));
        return interstitial;
    }

    @Test
    public void actionRunsBeforeOrAfterTheAdAsTheStateSays() {
        show(AdState.RUN_BEFORE_SHOW, true);
        assertEquals(List.of("action", "shown"), events);
        events.clear();
        show(AdState.RUN_AFTER_SHOW, true);
        assertEquals(List.of("shown", "action"), events);
        events.clear();
        // In RUN_ON_DISMISS a show that fails runs the action right away, since no dismissal will
        // follow.
        show(AdState.RUN_ON_DISMISS, false);
        assertEquals(List.of("shown", "action"), events);
    }

    @Test
    public void actionWaitsForDismissOrFailureAsTheStateSays() {
        TestInterstitial onDismiss = show(AdState.RUN_ON_DISMISS, true);
        // In RUN_ON_DISMISS a failure alone does not run the action.
        onDismiss.onFailed();
        assertEquals(List.of("shown"), events);
        onDismiss.onDismissed();
        // A second dismissal must not run the action again.
        onDismiss.onDismissed();
        assertEquals(List.of("shown", "action"), events);
        events.clear();
        show(AdState.RUN_ON_DISMISS_OR_FAIL, true).onFailed();
        assertEquals(List.of("shown", "action"), events);
    }

    private static void broadcast(Application app, AudioService.PlaybackState state, AudioItem item) {
        // The state travels as its enum name and the item as an extra. The idle afterwards
        // delivers the broadcast before the caller checks.
        app.sendBroadcast(new Intent(InterstitialHelperBase.ACTION_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(InterstitialHelperBase.EXTRA_AUDIO_STATE, state.name())
                .putExtra(InterstitialHelperBase.EXTRA_CURRENT_ITEM, item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPauseOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the static receiver and item first means registration starts fresh, whatever
        // earlier tests left behind.
        ReflectionHelpers.setStaticField(InterstitialHelperBase.class, "audioReceiver", null);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.registerAudioReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        // A Playing state is ignored. Only the first Paused item is kept, and the later one leaves
        // it unchanged.
        broadcast(app, AudioService.PlaybackState.Playing, new AudioItem("playing", "", "", ""));
        assertNull(InterstitialHelperBase.currentItem);
        broadcast(app, AudioService.PlaybackState.Paused, new AudioItem("first", "", "", ""));
        broadcast(app, AudioService.PlaybackState.Paused, new AudioItem("second", "", "", ""));
        assertEquals("first", InterstitialHelperBase.currentItem.title);
        // Unregistering keeps the static receiver from catching broadcasts in later tests.
        InterstitialHelperBase.unregisterAudioReceiver(app);
    }
}
