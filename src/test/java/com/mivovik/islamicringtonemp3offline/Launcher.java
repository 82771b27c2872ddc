/*
 * Resolves the app's launcher activity from the manifest and builds it through create, start and
 * resume. launch() is reused by other tests to reach the dashboard, and start() prints the
 * dashboard's entries.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the Application and the manifest's launcher activity, then
 * prints what the dashboard lists. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    static Activity launch() throws ClassNotFoundException {
        // Limiting the query to this package means only the app's own launcher activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class))
                .setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity dashboard = launch();
        System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started "
                + dashboard.getClass().getSimpleName() + ", which lists:");
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is printed with its adapter item's string form.
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
