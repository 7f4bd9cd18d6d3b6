/*
 * Turns each event or exception into a Google Analytics hit map and sends it through EasyTracker,
 * holding only the application context.
 */
package se.cytatia.bim.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events and exceptions to Google Analytics v3 as hits.
 */
public class GoogleAnalyticsEventReporter implements AnalyticsTracker.EventReporter {

	private final Context mContext;

	public GoogleAnalyticsEventReporter(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void reportEvent(String category, String action, String label, Long value) {
		Map<String, String> hit = new HashMap<String, String>();
		// Keys are Measurement Protocol parameters: hit type, event category, action, label and
		// value; a missing value is put as null.
		hit.put("&t", "event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		hit.put("&el", label);
		hit.put("&ev", value != null ? String.valueOf(value) : null);
		EasyTracker.getInstance(mContext).send(hit);
	}

	@Override
	public void reportException(Throwable throwable) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "exception");
		hit.put("&exd", String.valueOf(throwable));
		// Exception hits are marked non-fatal.
		hit.put("&exf", "0");
		EasyTracker.getInstance(mContext).send(hit);
	}
}
