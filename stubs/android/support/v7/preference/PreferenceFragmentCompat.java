/*
 * Stand-in for the support library's PreferenceFragmentCompat, whose preference-creating hook the
 * app overrides under the obfuscated name a(); no registry serves that form. A Fragment that calls
 * a() when it is created.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
