/*
 * One process-wide instance forwards each event or exception to every reporter added with
 * addListener, in the order they were added. A reporter added twice receives everything twice.
 */
package se.cytatia.bim.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events and exceptions on to the reporters added with addListener. Never throws.
 */
public class AnalyticsTracker {

	public interface EventReporter {
		void reportEvent(String category, String action, String label, Long value);

		void reportException(Throwable throwable);
	}

	private static final AnalyticsTracker sInstance = new AnalyticsTracker();

	/**
	 * Copy-on-write lets a reporter be added while another thread reports; each loop walks the
	 * list as it was when the loop began.
	 */
	private final List<EventReporter> mReporters = new CopyOnWriteArrayList<EventReporter>();

	public static AnalyticsTracker getInstance() {
		return sInstance;
	}

	public void addListener(EventReporter reporter) {
		mReporters.add(reporter);
	}

	public void reportEvent(String category, String action, String label) {
		reportEvent(category, action, label, null);
	}

	public void reportEvent(String category, String action, String label, Long value) {
		for (EventReporter reporter : mReporters) {
			// A RuntimeException from one reporter is dropped, so the others still get the report.
			try {
				reporter.reportEvent(category, action, label, value);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public void reportException(Throwable throwable) {
		for (EventReporter reporter : mReporters) {
			try {
				reporter.reportException(throwable);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
