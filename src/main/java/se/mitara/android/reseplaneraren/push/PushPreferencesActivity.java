/*
 * Shows the push settings screen, opened from the subscription list's settings item, by setting
 * its layout and adding no logic of its own.
 */
package se.mitara.android.reseplaneraren.push;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class PushPreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_preferences_activity);

    }
}
