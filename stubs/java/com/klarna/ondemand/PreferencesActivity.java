/*
 * Stand-in for the Klarna on-demand SDK's payment settings screen (Klarna's pages can't be reached
 * here): it shows the user token it was opened for; there are no settings to change.
 */
package com.klarna.ondemand;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PreferencesActivity extends Activity {

    public static final String EXTRA_USER_TOKEN = "userToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_USER_TOKEN));
        setContentView(text);
    }
}
