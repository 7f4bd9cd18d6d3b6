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
public class TimetablesActivity extends TimetablesBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timetables_activity);
    }

    /** An update downloaded by the list's fragment: the list shows the kept timetables again. */
    @Override
    protected void onDownloadFinished(Boolean result) {
        ((TimetablesFragment) getSupportFragmentManager().findFragmentById(R.id.timetables_fragment)).refreshAdapter();
    }
}
