/*
 * Settings content: the push_preferences XML is inflated in onCreate, so the abstract
 * onCreatePreferences is satisfied with an empty body.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import se.mitara.android.reseplaneraren.R;

public class PushPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preferences);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
