/*
 * Synchronises tickets with the server and applies the reply. ticketSynch sends the app id, device
 * id, language, phone number, keystore and the inactive and active ticket lists, then flushes
 * queued fetched-ticket reports; this instance receives the reply. onData applies the reply on a
 * background AsyncTask inside one database transaction: listed tickets are removed, new tickets
 * are added and patterns are bulk-inserted. TICKETS_ADDED is broadcast only when that work reached
 * setTransactionSuccessful.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketSynchHandler implements OnHttpModelControlListener {
	private static final String TAG = "BimTicketSynchHandlerV2";
	private static final boolean DEBUG = true;
	private final Context mContext;
	private final DistributedTicketsFetchedReporter mDistributedTicketsFetchedReporter;

	private static TicketSynchHandler mInstance = null;

	/**
	 * Creates the single instance lazily on the first call. Later calls ignore the context they
	 * pass.
	 */
	public static TicketSynchHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TicketSynchHandler(context);
		}
		return mInstance;
	}

	/**
	 * Inserts all tickets from the response in the database. Prior to inserting the tickets, the device will check if
	 * those tickets already exist, and if so, don't add them.
	 * 
	 * @param response
	 *            The response received from the server.
	 * @param adapter
	 *            The database adapter to be used.
	 */
	private void handleNewTicketsInResponse(TicketSynchParser.TicketSynchResponse response, DatabaseAdapter adapter) {
		if (response.newTickets != null && response.newTickets.size() > 0) {
			for (Ticket ticket : response.newTickets) {
				Ticket existingTicket = adapter.getTicketByGuid(ticket.getTicketGUID());
				if (existingTicket == null) {
					adapter.addTicket(ticket);
				}
			}
			// Reports the whole list from the response, including tickets that were skipped
			// because their GUID was already stored.
			mDistributedTicketsFetchedReporter.reportTicketsFetched(response.newTickets);
		}
	}

	private void handleTicketPatternsInResponse(TicketSynchParser.TicketSynchResponse response,
			DatabaseAdapter adapter) {
		// A null or empty pattern list leaves the stored patterns untouched.
		if (response.ticketPatterns != null && response.ticketPatterns.size() > 0) {
			adapter.bulkInsertTicketTemplate(response.ticketPatterns);
		}
	}

	private void ticketSynchParamsAndReq() {
		String appid = PrefUtil.getApplicationAppidPref(mContext);
		String dId = PrefUtil.getApplicationGuidPref(mContext);
		String appLang = PrefUtil.getApplicationLangPref(mContext);
		String msisdn = PrefUtil.getRegistredPhoneNumber(mContext);

		// Without a stored app id, no request is sent and so no reply will arrive. The ticket
		// lists are read from the database at the moment of the call.
		if (!TextUtils.isEmpty(appid)) {
			ServerCommunicator.getInstance().sendTicketSync(MessagePolicy.IGNORE_IF_ONGOING, appid, dId, appLang,
					msisdn, mContext.getResources().openRawResource(R.raw.keystore),
					TicketHandler.getInstance(mContext).getInactiveTicketList(),
					TicketHandler.getInstance(mContext).getActiveTicketList(), this);
		}

	}

	public TicketSynchHandler(Context context) {
		mContext = context;
		mDistributedTicketsFetchedReporter = new DistributedTicketsFetchedReporter(mContext);
	}

	/**
	 * Cancellation is ignored and no retry is made here.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onData(final Object data, Object raw) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					// A reply of any other type throws ClassCastException here, before the
					// transaction starts, and is only reported to analytics.
					TicketSynchParser.TicketSynchResponse response = (TicketSynchParser.TicketSynchResponse) data;
					Log.d(TAG, "Removing " + (response.ticketsToRemove != null ? response.ticketsToRemove.size() : 0)
							+ " tickets");
					final DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance(mContext);
					// Removals, insertions and pattern inserts share one transaction. Removals go
					// through TicketHandler, so its subscribers are notified for each one.
					databaseAdapter.beginTransaction();
					try {
						final TicketHandler ticketHandler = TicketHandler.getInstance(mContext);
						if (response.ticketsToRemove != null) {
							for (TicketSynchParser.TicketToRemove ticketToRemove : response.ticketsToRemove) {
								ticketHandler.removeTicketFromDbByTicketId(ticketToRemove.getTicketId());
							}
						}
						handleNewTicketsInResponse(response, databaseAdapter);
						handleTicketPatternsInResponse(response, databaseAdapter);
						databaseAdapter.setTransactionSuccessful();
						// Returning here still runs the finally block, so the transaction ends
						// after being marked successful. Any throw before setTransactionSuccessful
						// leaves the result null.
						return Boolean.TRUE;

					} catch (Throwable e) {
						e.printStackTrace();
						AnalyticsTracker.getInstance().reportException(new Exception(e));
					} finally {
						databaseAdapter.endTransaction();
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				try {
					// The broadcast is sent only when applying the response succeeded.
					if (Boolean.TRUE.equals(result)) {
						Intent intent = new Intent("se.cytatia.bim.TICKETS_ADDED");
						mContext.sendBroadcast(intent);
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);
				}
			}
		}.execute();
	}

	/**
	 * Errors are ignored and no retry is made here.
	 */
	@Override
	public void onError(SHError error) {
	}

	public void ticketSynch() {
		ticketSynchParamsAndReq();
		// Next, report any pending ticket fetch messages.
		mDistributedTicketsFetchedReporter.reportQueuedMessages();
	}
}
