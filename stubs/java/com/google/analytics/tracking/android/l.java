/*
 * Stand-in for Google Analytics v3's EasyTracker as the app calls it under an obfuscated name:
 * a(Context) gets the tracker, a(Activity) and b(Activity) are activityStart and activityStop.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class l {

	private final EasyTracker mTracker;

	private l(EasyTracker tracker) {
		mTracker = tracker;
	}

	public static l a(Context context) {
		return new l(EasyTracker.getInstance(context));
	}

	public void a(Activity activity) {
		mTracker.activityStart(activity);
	}

	public void b(Activity activity) {
		mTracker.activityStop(activity);
	}
}
