/*
 * Tests how Market141800.runIntent turns a store sublink into an opened URI, depending on which
 * package is recorded as the app's installer. run() swaps in Resources that answer the sublink
 * string and reaches the code through wrapped contexts, then reads the URI of the activity it
 * started. handled() registers a fake activity for one exact URI; a URI with no registration
 * resolves to nothing.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market141800Test {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installedBy(String installer) {
        // Records the given package as the one that installed the app.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    private void handled(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "com.example.store.View";
        // The registration matches ACTION_VIEW with exactly this URI, so only registered links
        // count as openable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** Runs the link with the given sublink and answers the uri it opened, or null. */
    private String run(final String sublink) {
        // Only the sublink id is overridden; every other string falls through to the real
        // resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market141800_sublink ? sublink : super.getString(id);
            }
        };
        // The code reads the sublink through the application context, so these resources are
        // exposed only there.
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The outer wrapper keeps the activity as its base, so a started activity is recorded on
        // the activity's shadow.
        new Market141800().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null means runIntent started nothing.
        return started == null ? null : started.getDataString();
    }

    @Test
    public void googlePlayLinksOpenMarketOrTheirWebFallback() {
        handled("market://details?id=com.x");
        handled("http://play.google.com/store/apps/developer?id=me");
        handled("https://play.google.com/store/apps/dev?id=7");
        handled("http://play.google.com/store/search?q=ringtones");
        assertEquals("market://details?id=com.x", run("details?id=com.x"));
        assertEquals("http://play.google.com/store/apps/developer?id=me", run("developer?id=me"));
        assertEquals("https://play.google.com/store/apps/dev?id=7", run("dev?id=7"));
        assertEquals("http://play.google.com/store/search?q=ringtones", run("search?q=ringtones"));
        installedBy("com.android.vending");
        // When com.android.vending is the installer, details still opens the market link.
        assertEquals("market://details?id=com.x", run("details?id=com.x"));
    }

    @Test
    public void nothingToOpenTheLinkShowsAToast() {
        // With no handler registered, nothing opens and a toast explains why.
        assertNull(run("details?id=com.x"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensItsAppLinkOrWebFallbackAndToastsWithoutAnId() {
        installedBy("com.amazon.venezia");
        handled("http://www.amazon.com/gp/mas/dl/com.x");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.x", run("details?id=com.x"));
        handled("amzn://apps/com.x");
        assertEquals("amzn://apps/com.x", run("details?id=com.x"));

        // A search sublink carries no id, so this installer opens nothing and shows the toast.
        assertNull(run("search?q=ringtones"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreOpensTheMarketLinkOnlyWhenHandled() {
        installedBy("com.example.store");
        // For any other installer an unhandled market link opens nothing and, unlike the case with
        // no installer, shows no toast.
        assertNull(run("details?id=com.x"));
        assertEquals(0, ShadowToast.shownToastCount());
        handled("market://details?id=com.x");
        assertEquals("market://details?id=com.x", run("details?id=com.x"));
    }
}
