/*
 * Stand-in for the support library's PreferenceFragmentCompat, which comes only as an AAR that
 * needs the support library's themes and fragments: a Fragment that calls its preference-creating
 * hook, onCreatePreferences, when it is created, with no root key.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library takes this root key from the fragment arguments, but this stub always passes
        // null.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
