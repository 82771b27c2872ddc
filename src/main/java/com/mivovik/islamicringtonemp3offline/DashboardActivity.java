package com.mivovik.islamicringtonemp3offline;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
