/*
 * Robolectric tests for app-wide wiring: the launched dashboard and its first list item, Glide's
 * decode format, and attaching the preferences fragment.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void launcherStartsTheApplicationAndListsTheStoreLink() throws Exception {
        Activity dashboard = Launcher.launch();
        // Checks that the running application is the app's own class and that it publishes itself
        // as AndromoApplication.appContext.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.appContext);
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // The first adapter item must be the label of the rate link.
        assertEquals("Rate this app", list.getAdapter().getItem(0));

        // No store is installed here, so the tapped link ends in the toast.
        list.performItemClick(null, 0, 0);
        // Reads the toast that the click showed; the expected text must match the app's string.
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideDecodesArgb8888() {
        // Glide finds the module in the manifest and lets it configure the builder.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads Glide's field named decodeFormat by reflection, so that field must exist in the
        // Glide version in use.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void preferencesFragmentAttachesToAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow applies the add at once, so the fragment is attached before the asserts run.
        activity.getFragmentManager().beginTransaction().add(fragment, "preferences").commitNow();
        assertTrue(fragment.isAdded());
        assertSame(activity, fragment.getActivity());
    }
}
