/*
 * Keeps one ticket pattern active and tells subscribers whenever the choice is made. Patterns come
 * from TicketPatternStorage. A validation runnable reads the server UTC time and picks the first
 * pattern whose end has not passed, deleting expired ones it meets on the way. It then reposts
 * itself for the chosen pattern's end time through a Handler. Registering a subscriber triggers an
 * immediate run, and adding patterns to the cache clears the active choice so the next run selects
 * afresh.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.ThreadedRunnableDispatcher;
import se.cytatia.bim.db.TicketPatternStorage;
import se.cytatia.bim.domain.model.TicketPattern;

public class TemplateHandler {
	private static TemplateHandler mInstance = null;
	private MyHandler mHandler = null;

	/**
	 * Creates the single instance lazily on the first call and builds it with the application
	 * context rather than the caller's context.
	 */
	public static TemplateHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TemplateHandler(context.getApplicationContext());

		}
		return mInstance;
	}

	private TicketPatternStorage mTicketPatternStorage;

	private TicketPattern activeTemplate = null;
	private ArrayList<OnTemplateStateChange> templateSubscriberList;
	private Context context;

	/**
	 * Reads the server time when it runs, not when it was posted, so a delayed run compares
	 * against the clock at the moment it fires.
	 */
	private final Runnable templateValidationRunnable = new Runnable() {
		@Override
		public void run() {
			long currentServerUtcTime = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();

			activeTemplateHander(currentServerUtcTime);
		}
	};

	public TemplateHandler(Context context) {
		this.context = context;
		templateSubscriberList = new ArrayList<OnTemplateStateChange>();
		mTicketPatternStorage = new TicketPatternStorage(DatabaseAdapter.getInstance(context),
				new ThreadedRunnableDispatcher());
	}

	/**
	 * An active pattern whose end has passed is swapped for the next still valid one; with none
	 * left, every subscriber receives null.
	 */
	private void activeTemplateHander(long currentServerUtcTime) {
		TicketPattern mTicketIssuerTemplate = null;

		// The cached pattern is null after construction and after addToTemplatesCache, which
		// forces a fresh pick from storage.
		mTicketIssuerTemplate = getActiveTempate();

		if (mTicketIssuerTemplate == null) {
			mTicketIssuerTemplate = updateTemplates(currentServerUtcTime);

			if (mTicketIssuerTemplate == null) {
				notifySubscribersAboutWhiteTicketPattern();
				return;
			}
		}
		long endTime = mTicketIssuerTemplate.getValidTime().getEnd();

		// A pattern whose end equals now counts as expired here. In that case subscribers are
		// notified and the timer is rescheduled only when a replacement is found.
		if (endTime <= currentServerUtcTime) {
			mTicketIssuerTemplate = updateTemplates(currentServerUtcTime);

			if (mTicketIssuerTemplate != null) {
				for (int i = 0; i < templateSubscriberList.size(); i++) {
					templateSubscriberList.get(i).OnTemplateStateChanged(mTicketIssuerTemplate);
				}
				runTemplateValidationAtTemplateEndTime(currentServerUtcTime, mTicketIssuerTemplate.getValidTime()
						.getEnd());
			}
		} else {
			for (int i = 0; i < templateSubscriberList.size(); i++) {
				templateSubscriberList.get(i).OnTemplateStateChanged(mTicketIssuerTemplate);
			}
			// While the pattern is still valid, subscribers get it again and the next check is set
			// for its end; for example, now 1000 and end 61000 give a 60000 ms delay.
			runTemplateValidationAtTemplateEndTime(currentServerUtcTime, endTime);
		}
	}

	private synchronized List<TicketPattern> getTemplates() {
		return mTicketPatternStorage.getTicketPatterns();
	}

	private void notifySubscribersAboutWhiteTicketPattern() {
		// Every registered subscriber is told that no pattern remains.
		for (int i = 0; i < templateSubscriberList.size(); i++) {
			templateSubscriberList.get(i).OnTemplateStateChanged(null);
		}
	}

	private void setActiveTemplate(TicketPattern mTicketIssuerTemplate) {
		activeTemplate = mTicketIssuerTemplate;

	}

	/**
	 * Walks the stored patterns in storage order and makes active the first one whose end is at or
	 * after localTime. Each expired pattern before it is deleted from storage by id and dropped
	 * from the list, and an empty list returns null.
	 */
	private TicketPattern updateTemplates(long localTime) {
		TicketPattern mTicketIssuerTemplate = null;
		List<TicketPattern> mTicketIssuerTemplateList = getTemplates();
		if (mTicketIssuerTemplateList.size() > 0) {
			Iterator<TicketPattern> iterator = mTicketIssuerTemplateList.iterator();
			while (iterator.hasNext()) {
				mTicketIssuerTemplate = iterator.next();
				if (mTicketIssuerTemplate.getValidTime().getEnd() - localTime >= 0) {
					setActiveTemplate(mTicketIssuerTemplate);
					return mTicketIssuerTemplate;
				} else {
					mTicketPatternStorage.removePattern(mTicketIssuerTemplate.get_Id());
					iterator.remove();
				}

			}
		}
		return mTicketIssuerTemplate;
	}

	public synchronized void addToTemplatesCache(ArrayList<TicketPattern> list) {
		if (list != null) {
			mTicketPatternStorage.addToCache(list);
		}

		// Clearing the active pattern makes the next validation choose from the updated storage.
		// This happens even when list is null.
		setActiveTemplate(null);

	}

	public void flushTemplatesCache() {
		mTicketPatternStorage.flushTemplatesCache();
	}

	public TicketPattern getActiveTempate() {
		return activeTemplate;
	}

	public long getTemplateValidEndUTCTime() {
		return mTicketPatternStorage.getLastValidTemplateTime();
	}

	public void registerForTemplateStatusChange(OnTemplateStateChange subscriber) {
		try {
			templateSubscriberList.add(subscriber);
			// Posts a validation with zero delay, so the new subscriber gets the current pattern,
			// or null when there is none, without waiting for an end time.
			runTemplateValidationAtTemplateEndTime(0, 0);
		} catch (ClassCastException e) {
			throw new ClassCastException(subscriber.toString() + " must implement tf");
		}
	}

	public void removeForTemplateStatusChange(OnTemplateStateChange subscriber) {
		int index = templateSubscriberList.indexOf(subscriber);
		if (index >= 0) {
			templateSubscriberList.remove(index);
		}
	}

	/**
	 * At most one validation is pending, because any earlier post is removed first. The delay is
	 * templateValidEnd minus nowInUtcTime, and zero or less posts at once. The Handler is created
	 * on first use without a Looper argument, so it runs on the Looper of the thread making that
	 * call.
	 */
	void runTemplateValidationAtTemplateEndTime(long nowInUtcTime, long templateValidEnd) {
		if (mHandler == null)
			mHandler = new MyHandler(this);
		mHandler.removeCallbacks(templateValidationRunnable);

		long delay = templateValidEnd - nowInUtcTime;

		if (delay > 0) {
			mHandler.postDelayed(templateValidationRunnable, delay);
		} else {
			mHandler.post(templateValidationRunnable);
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<TemplateHandler> weakRef;

		public MyHandler(TemplateHandler handler) {
			this.weakRef = new WeakReference<TemplateHandler>(handler);
		}

		@Override
		// TODO take advantage of the fact that now the handler is weak ref:ed
		public void handleMessage(Message msg) {
			final TemplateHandler handlerObj = weakRef.get();
			if (handlerObj != null) {

			}
			super.handleMessage(msg);
		}
	}

}
