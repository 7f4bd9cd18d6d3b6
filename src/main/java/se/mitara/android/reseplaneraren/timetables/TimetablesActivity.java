/*
 * Runs the base activity set-up and then shows the timetables_activity layout, which supplies the
 * screen's content.
 */
package se.mitara.android.reseplaneraren.timetables;

import android.os.Bundle;

import se.mitara.android.reseplaneraren.R;

/**
 * This activity is responsible for downloading and browsing timetable files.
 */
public class TimetablesActivity extends se.mitara.android.reseplaneraren.BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetables_activity);
    }
}
