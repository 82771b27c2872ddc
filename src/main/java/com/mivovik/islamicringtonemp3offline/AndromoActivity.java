package com.mivovik.islamicringtonemp3offline;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public abstract class AndromoActivity extends Activity {
}
