/*
 * Abstract DashboardActivity base whose subclasses must also handle adapter-view item clicks.
 */
package com.mivovik.islamicringtonemp3offline;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends
		DashboardActivity implements AdapterView.OnItemClickListener {
}
