package se.mitara.android.reseplaneraren.timetables;

import se.mitara.android.reseplaneraren.LoadingActivity;

/**
 * Screens that start a TimetableDownloadTask must extend this, because the task casts its context
 * to this type.
 */
public abstract class TimetablesBaseActivity extends LoadingActivity {
	/**
	 * Called when download has finished, regardless of result.
	 */
	protected abstract void onDownloadFinished(Boolean result);
}
