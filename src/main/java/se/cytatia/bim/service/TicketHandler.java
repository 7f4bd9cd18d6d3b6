/*
 * Manages stored tickets: reading them by status, inserting, deleting, activating them and marking
 * them consumed when their activation window runs out. All ticket data lives in DatabaseAdapter.
 * The handler itself keeps only subscribers and a Handler that runs two runnables: one notifies
 * subscribers, the other checks active tickets and reposts itself. Activation and consumption are
 * each registered with StatusRepportHandler. After a clock sync, alarm warnings can be sent for
 * active tickets whose window the corrected time falls outside.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

public class TicketHandler {
	private static final String TAG = "TicketHandler";
	private static final boolean DEBUG = false;

	/**
	 * Alarm texts that reportIfActiveTicketsWillBeConsumedWithNewTime sends through
	 * logAlarmWarning, one message per affected ticket.
	 */
	private static final String SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE = "Time at clock sync is "
			+ "earlier than the active ticket's activation time";

	private static final String SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE = "Time at clock sync is "
			+ "later than the active ticket's time of expiration";

	private static TicketHandler mInstance = null;

	private MyHandler mHandler = null;

	/**
	 * Posted by notifyTicketStateListeners, so subscribers are called on the Handler's thread
	 * after the database change that caused the post.
	 */
	private final Runnable updateTicketStateRunnable = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < activeTlistSubsc.size(); i++) {
				activeTlistSubsc.get(i).OnTicketStateChanged();
			}
		}
	};

	/**
	 * Consumption timer: each run checks every active ticket, consumes the ones whose window has
	 * ended and posts itself again. It stops reposting only when the active list comes back empty.
	 */
	final Runnable ticketActivationTimerValidationRunnable = new Runnable() {
		@Override
		public void run() {
			List<Ticket> activeTicketList = getActiveTicketList();
			long nextPostTime = 0;
			if (activeTicketList.size() > 0) {
				for (int i = 0; i < activeTicketList.size(); i++) {
					Ticket ticket = activeTicketList.get(i);

					long nowInTicketCalendar;
					long consumptionTimeInTicketCalendar;
					// Old-format tickets keep their end in server local time and are compared with
					// the server local clock. Other tickets use UTC on both sides, so each
					// subtraction stays within one calendar.
					if (ticket.isOldTimeFormat()) {
						nowInTicketCalendar = BimConstants.getInstance().getTimeKeeper(context)
								.getCurrentServerLocalTime();
						consumptionTimeInTicketCalendar = ticket.getOldFormatActivationEndTimeStamp();
					} else {
						nowInTicketCalendar = BimConstants.getInstance().getTimeKeeper(context)
								.getCurrentServerUtcTime();
						consumptionTimeInTicketCalendar = ticket.getActivationEndTimeStampUtc();
					}

					long timeRemainingUntilConsumptionTimeInTicketCalendar = consumptionTimeInTicketCalendar
							- nowInTicketCalendar;

					// Only a strictly negative remainder consumes a ticket; for example, end 70000
					// at now 70000 gives 0 and the ticket is kept. Consumption registers status 1
					// with the UTC end converted to the server time zone, then stores CONSUMED.
					if (timeRemainingUntilConsumptionTimeInTicketCalendar < 0) {
						StatusReportType consumedStatus = new StatusReportType(ticket.getTicketId(),
								ticket.getTicketGUID(), 1, DateTimeUtil.convertToTimeZoneMillis(
										ticket.getActivationEndTimeStampUtc(), BimConstants.getInstance()
												.getServerTimeZone()));
						StatusRepportHandler.getInstance(context).registerTicketStatus(consumedStatus);
						getDbAdapter().uppdateTicketStatus(ticket.get_Id(), Ticket.TicketStatus.CONSUMED);
						notifyTicketStateListeners();
					} else {
						// This value is overwritten for each ticket, so the delay is the remaining
						// time of the last unexpired ticket in list order. For example, end 70000
						// and now 10000 give a re-run after 60000 ms, and if every ticket was
						// consumed it stays 0 and the next run follows at once.
						nextPostTime = timeRemainingUntilConsumptionTimeInTicketCalendar;
					}
				}
				postRunnable(this, nextPostTime);
			}
		}
	};

	private List<Ticket> ticketList = null;

	private final ArrayList<OnTicketStateChange> activeTlistSubsc = new ArrayList<OnTicketStateChange>();

	private final ServerCommunicator mServerCommunicator;
	private final Context context;

	/**
	 * Keeps only the application context of whatever context is passed in.
	 */
	private TicketHandler(Context context) {
		this.context = context.getApplicationContext();
		mServerCommunicator = ServerCommunicator.getInstance();
	}

	private ArrayList<Ticket> createActiveTicketList() {
		return getDbAdapter().getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.ACTIVE);
	}

	private ArrayList<Ticket> createActiveTicketListMostRecentActivationFirst() {
		return getDbAdapter().getActiveTicketsMostRecentlyActivatedFirst();
	}

	private ArrayList<Ticket> createConsumedTicketList() {
		return getDbAdapter().getTicketsSortByStatusOrderedByActivationTime(Ticket.TicketStatus.CONSUMED);
	}

	private ArrayList<Ticket> createInactiveTicketList() {
		return getDbAdapter().getTicketsByStatus(Ticket.TicketStatus.INACTIVE);
	}

	private DatabaseAdapter getDbAdapter() {
		return DatabaseAdapter.getInstance(context);
	}

	public static TicketHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TicketHandler(context);
		}
		return mInstance;
	}

	private boolean isTicketInDb(Ticket ticket) {
		Ticket dbTicket = getDbAdapter().getTicketByGuid(ticket.getTicketGUID());
		return dbTicket != null;
	}

	/**
	 * Nothing is posted while there are no subscribers, so changes made then produce no later
	 * callback.
	 */
	private void notifyTicketStateListeners() {
		if (activeTlistSubsc.size() > 0) {
			postRunnable(updateTicketStateRunnable, 0);
		}
	}

	/**
	 * Creates the Handler on first use, bound to the calling thread's Looper. Earlier posts of the
	 * same runnable are not removed, so each call queues another run. A delay of zero or less
	 * posts at once.
	 */
	private void postRunnable(Runnable r, long delay) {
		if (mHandler == null)
			mHandler = new MyHandler(this);
		if (delay > 0) {
			mHandler.postDelayed(r, delay);
		} else {
			mHandler.post(r);
		}

	}

	/**
	 * Keeps only tickets whose activation window contains the given time, with both ends
	 * inclusive, and changes the list in place. For example, with activation 1000 and end 5000,
	 * time 5000 is kept and 5001 is removed.
	 */
	private void removeTicketsThatWhereAlreadyExpiredOrReported(long nowInUtcTimeStamp, List<Ticket> ticketList) {
		Iterator<Ticket> iterator = ticketList.iterator();
		while (iterator.hasNext()) {
			Ticket ticket = iterator.next();

			long ticketActivationUtcTime = ticket.getActivationTimeStampUtc();
			long ticketActivationEndUtcTime = ticket.getActivationEndTimeStampUtc();
			if (nowInUtcTimeStamp >= ticketActivationUtcTime && nowInUtcTimeStamp <= ticketActivationEndUtcTime) {
			} else {
				iterator.remove();
			}
		}
	}

	/** PUBLIC METHODS *********************************************************************************** */

	public boolean activateTicket(Ticket ticketObj) {
		boolean activated = false;
		// needsPatternRefresh gets the server UTC time and the last valid time of the stored
		// patterns. When it returns true, nothing is activated and false is returned.
		long templateValidEndUtc = TemplateHandler.getInstance(context).getTemplateValidEndUTCTime();
		long nowInUtcTimeStamp = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();

		if (!ticketObj.needsPatternRefresh(nowInUtcTimeStamp, templateValidEndUtc)) {
			ticketObj.activateTicket(DatabaseAdapter.getInstance(context), context);
			notifyTicketStateListeners();
			// The steps run in this order: store the activation, tell subscribers, start the
			// consumption timer, then register status 0 with the activation time in the server
			// time zone.
			postRunnable(ticketActivationTimerValidationRunnable, 0);
			StatusReportType status = new StatusReportType(ticketObj.getTicketId(), ticketObj.getTicketGUID(), 0,
					DateTimeUtil.convertToTimeZoneMillis(ticketObj.getActivationTimeStampUtc(), BimConstants
							.getInstance().getServerTimeZone()));
			StatusRepportHandler.getInstance(context).registerTicketStatus(status);
			activated = true;
		}
		return activated;
	}

	/**
	 * The list is held in ticketList only for the length of the call, and the method is
	 * synchronized with itself. An exception while inserting or broadcasting is reported to
	 * analytics and swallowed, and the broadcast is skipped if insertion threw.
	 */
	public synchronized void addTicketListToDb(final List<Ticket> list) {
		ticketList = list;
		if (ticketList != null) {
			try {
				addTicketsToDb(ticketList);
				Intent intent = new Intent("se.cytatia.bim.TICKETS_ADDED");
				context.sendBroadcast(intent);
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
			ticketList = null;
		}
	}

	/**
	 * With resetList false, a ticket whose GUID is already stored is skipped and false is
	 * returned. With resetList true, the ticket is inserted without that lookup.
	 */
	public boolean addTicketToDb(Ticket ticket, boolean resetList) {
		boolean ticketInserted = false;
		if (!resetList && isTicketInDb(ticket)) {
			ticketInserted = false;
		} else {
			getDbAdapter().addTicket(ticket);
			ticketInserted = true;
		}
		return ticketInserted;
	}

	/**
	 * Reads all stored tickets once and inserts each incoming ticket that Ticket.equals does not
	 * find among them. The GUID lookup is bypassed by passing resetList true.
	 */
	void addTicketsToDb(final List<Ticket> aTicketList) {
		List<Ticket> appTlist = getDbAdapter().getTickets();
		int listSize = aTicketList.size();
		for (int i = 0; i < listSize; i++) {
			Ticket ticket = aTicketList.get(i);
			if (!appTlist.contains(ticket))
				addTicketToDb(ticket, true);
		}
	}

	/**
	 * Returns a new list filled from the database result, so callers can change it without
	 * affecting later calls.
	 */
	public ArrayList<Ticket> getActiveTicketList() {
		ArrayList<Ticket> outList = new ArrayList<Ticket>();
		ArrayList<Ticket> dbList = createActiveTicketList();
		outList.clear();
		outList.addAll(dbList);
		return outList;
	}

	public ArrayList<Ticket> getActiveTicketListMostRecentActivationFirst() {
		ArrayList<Ticket> outList = new ArrayList<Ticket>();
		ArrayList<Ticket> dbList = createActiveTicketListMostRecentActivationFirst();
		outList.clear();
		outList.addAll(dbList);
		return outList;
	}

	public ValidTime getCalculatedActivationTime(Ticket mTicket) {
		long currentServerUtcTime = BimConstants.getInstance().getTimeKeeper(context).getCurrentServerUtcTime();
		return mTicket.getCalculatedActivationTime(currentServerUtcTime);
	}

	public ArrayList<Ticket> getConsumedTicketList() {
		ArrayList<Ticket> outList = new ArrayList<Ticket>();
		ArrayList<Ticket> dbList = createConsumedTicketList();
		outList.clear();
		outList.addAll(dbList);
		return outList;
	}

	public ArrayList<Ticket> getInactiveTicketList() {
		ArrayList<Ticket> outList = new ArrayList<Ticket>();
		ArrayList<Ticket> dblist = createInactiveTicketList();
		outList.clear();
		outList.addAll(dblist);
		return outList;
	}

	/**
	 * Adding a subscriber also starts a consumption check at once.
	 */
	public void registerForTicketState(OnTicketStateChange ticketStateChangeListener) {
		try {
			activeTlistSubsc.add(ticketStateChangeListener);
			postRunnable(ticketActivationTimerValidationRunnable, 0);
		} catch (ClassCastException e) {
			throw new ClassCastException(ticketStateChangeListener.toString() + " must implement OnTicketStateChange");
		}
	}

	public void removeConsumedTicketFromDb(long dbId) {
		getDbAdapter().deleteTicket(dbId);
		notifyTicketStateListeners();

	}

	public void removeForTicketState(OnTicketStateChange ticketStateChangeListener) {
		int index = activeTlistSubsc.indexOf(ticketStateChangeListener);
		if (index >= 0) {
			activeTlistSubsc.remove(index);
		}
	}

	public void removeTicketFromDbByTicketId(String ticketId) {
		getDbAdapter().deleteTicketByTicketId(ticketId);
		notifyTicketStateListeners();
	}

	/**
	 * After a clock sync, compares each active ticket with serverSyncTimeResponse: a server time
	 * before activation puts the ticket in the future list, and one after its end puts it in the
	 * past list. Each list then keeps only tickets that looked valid at syncRequestTime. For
	 * example, activation 1000, end 5000, request 3000 and server 6000 place the ticket in the
	 * past list and keep it there, so one alarm is sent.
	 */
	public void reportIfActiveTicketsWillBeConsumedWithNewTime(long syncRequestTime, long serverSyncTimeResponse) {
		TicketHandler mTicketHandler = TicketHandler.getInstance(context);
		List<Ticket> activeTickets = mTicketHandler.getActiveTicketList();

		ArrayList<Ticket> ticketsWithFutureActivationTimeStamps = new ArrayList<Ticket>();
		// tickets that are expired are also, in this case, ticket which would be expired
		// at the time of sync without the sync time correction of the clock
		ArrayList<Ticket> ticketsWithPastActivationTimeStamps = new ArrayList<Ticket>();

		for (Ticket ticket : activeTickets) {
			if (serverSyncTimeResponse < ticket.getActivationTimeStampUtc()) {
				ticketsWithFutureActivationTimeStamps.add(ticket);
			} else if (serverSyncTimeResponse > ticket.getActivationEndTimeStampUtc()) {
				ticketsWithPastActivationTimeStamps.add(ticket);
			}
		}
		removeTicketsThatWhereAlreadyExpiredOrReported(syncRequestTime, ticketsWithFutureActivationTimeStamps);
		removeTicketsThatWhereAlreadyExpiredOrReported(syncRequestTime, ticketsWithPastActivationTimeStamps);

		if (ticketsWithFutureActivationTimeStamps.size() > 0 || ticketsWithPastActivationTimeStamps.size() > 0) {
			String appId = PrefUtil.getApplicationAppidPref(context);
			String deviceId = PrefUtil.getApplicationGuidPref(context);
			// The keystore stream is opened only when there is something to report, and the same
			// stream is handed to every alarm request.
			InputStream sslInputStream = context.getResources().openRawResource(R.raw.keystore);

			for (Ticket ticket : ticketsWithFutureActivationTimeStamps) {
				mServerCommunicator.logAlarmWarning(appId, deviceId, ticket.getTicketId(),
						SERVER_ALARM_TIME_EARLIER_THAN_TICKET_ACTIVATION_TIME_MESSAGE, sslInputStream,
						new NullListener());
			}

			for (Ticket ticket : ticketsWithPastActivationTimeStamps) {
				mServerCommunicator.logAlarmWarning(appId, deviceId, ticket.getTicketId(),
						SERVER_ALARM_TIME_LATER_THAN_TICKET_ACTIVATION_END_TIME_MESSAGE, sslInputStream,
						new NullListener());
			}
		}

	}

	public void triggOnTicketStateChanged() {
		notifyTicketStateListeners();
	}

	public void uppdateTicketStatus(long id, Ticket.TicketStatus ticket_Status) {
		getDbAdapter().uppdateTicketStatus(id, ticket_Status);
	}

	private static class MyHandler extends Handler {
		private final WeakReference<TicketHandler> weakRef;

		public MyHandler(TicketHandler handler) {
			this.weakRef = new WeakReference<TicketHandler>(handler);
		}

		@Override
		// TODO take advantage of the fact that now the handler is weak ref:ed
		public void handleMessage(Message msg) {
			final TicketHandler handlerObj = weakRef.get();
			if (handlerObj != null) {

			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Listener whose callbacks do nothing, so alarm warnings are sent without acting on the reply.
	 */
	private static class NullListener implements OnHttpModelControlListener {

		@Override
		public void onCancel() {
		}

		@Override
		public void onData(Object parsedData, Object rawData) {
		}

		@Override
		public void onError(SHError error) {
		}

	}

}
