/*
 * Preference fragment whose creation callback is final and adds no preferences, so subclasses
 * cannot supply their own.
 */
package com.mivovik.islamicringtonemp3offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
