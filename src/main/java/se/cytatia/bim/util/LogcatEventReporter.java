/*
 * Writes each analytics event or exception to the Android debug log under one tag.
 */
package se.cytatia.bim.util;

import android.util.Log;

/**
 * Writes analytics events and exceptions to the log.
 */
public class LogcatEventReporter implements AnalyticsTracker.EventReporter {

	private static final String TAG = "BimAnalytics";

	@Override
	public void reportEvent(String category, String action, String label, Long value) {
		// E.g. "a / b / c / 5", or "a / b / c" when there is no value.
		Log.d(TAG, category + " / " + action + " / " + label + (value != null ? " / " + value : ""));
	}

	@Override
	public void reportException(Throwable throwable) {
		Log.d(TAG, "exception", throwable);
	}
}
