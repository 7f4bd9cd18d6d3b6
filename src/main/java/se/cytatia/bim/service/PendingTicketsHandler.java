/*
 * Asks the server for the paid tickets of each transaction id still stored by
 * FetchedTicketsHandler and saves the result. checkIfThereIsPenndingTicketsToGet sends one
 * asynchronous request per id, and each reply goes to its own PaidTicketsResultHandler, which
 * remembers that id. A delivered status stores the tickets and any templates in one database
 * transaction and then registers the fetch with the server. A pending status does nothing, and any
 * other status drops the id. A failure while saving is sent to the server as an alarm warning.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class PendingTicketsHandler {
	private static final String TAG = "PendingTicketsHandler";
	private static final boolean DEBUG = false;

	private Context mContext = null;
	private static PendingTicketsHandler mInstance = null;

	private PendingTicketsHandler(Context context) {
		// Holding the application context lets the shared instance outlive the component that
		// first requested it.
		mContext = context.getApplicationContext();
	}

	public static PendingTicketsHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PendingTicketsHandler(context);
		}
		return mInstance;
	}

	private class PaidTicketsResultHandler implements OnHttpModelControlListener {
		/**
		 * Lets each reply act on the transaction id it was requested for.
		 */
		private String mTransactionId = null;
		
		public PaidTicketsResultHandler(String transactionId) {
			mTransactionId = transactionId;
		}

		private void ticketPaymentConfirmed(PaymentStatus paymentStatus) {
			DatabaseAdapter dba = DatabaseAdapter.getInstance(mContext);
			// Everything written up to setTransactionSuccessful commits together or not at all.
			dba.beginTransaction();
			try {
				TicketHandler th = TicketHandler.getInstance(mContext);

				ArrayList<Ticket> ticketList = paymentStatus.getTicketList();
				int length = ticketList.size();
				for (int itTicket = 0; itTicket < length; itTicket++) {
					th.addTicketToDb(ticketList.get(itTicket), false);
				}
				
				TemplateHandler templateHandler = TemplateHandler.getInstance(mContext);
				ArrayList<TicketPattern> templates = paymentStatus.getTemplateList();
				// delete all existing old ones in the static templates list
				if (templates.size() > 0) {
					templateHandler.flushTemplatesCache();
					dba.deleteAllRowsTicketTemplateTable();
				}
				if (templates.size() > 0) {
					// add new templates for the static template list
					templateHandler.addToTemplatesCache(templates);
					// add new templates for the db
					dba.bulkInsertTicketTemplate(templates);					
				}

				// mark that transaction finished
				dba.setTransactionSuccessful();
				// the tx was successful. register that to the server
				FetchedTicketsHandler.getInstance(mContext).registerFetchedTickets(mTransactionId);
			} catch (Throwable th) {
				// Any Throwable while saving goes to the server as an alarm warning, sent with an
				// empty third argument and a listener that ignores the reply; the id is not
				// removed here, and without setTransactionSuccessful the writes roll back.
				String errorMessage = "Kan inte spara biljett med transactionId " + mTransactionId + " | PendingTicketsHandler, " + th.getMessage();
				String applicationId = PrefUtil.getApplicationAppidPref(mContext);
				String applicationGuid = PrefUtil.getApplicationGuidPref(mContext);
				InputStream keyStoreStream = mContext.getResources().openRawResource(R.raw.keystore);

				ServerCommunicator.getInstance().logAlarmWarning(applicationId, applicationGuid, "", errorMessage, keyStoreStream, new OnHttpModelControlListener.Ignore());
			} finally {
				// this will roll-back if something failed
				dba.endTransaction();
			}
		}

		@Override
		public void onData(Object data, Object sender) {
			PaymentStatus paymentStatus = (PaymentStatus) data;
			try {
				// Contains tickets
				switch (paymentStatus.getStatus()) {
				case 2: // payed and delivered
					ticketPaymentConfirmed(paymentStatus);
					break;
				case 0: // still ticking
					break;
				default: // failed
					FetchedTicketsHandler.getInstance(mContext).removeTransactionIdFromDB(mTransactionId);
					break;
				}
			} catch (Exception e) {
				AnalyticsTracker.getInstance().reportException(e);
			}
		}

		@Override
		public void onError(SHError error) {
			// Errors and cancels leave the id stored, so the next check asks again.
			if (DEBUG) Log.e(TAG, "PaidTicketsResultHandler onError");
		}

		@Override
		public void onCancel() {
			if (DEBUG) Log.e(TAG, "PaidTicketsResultHandler onCancel");
		}

	}

	private void getPaidTicketsIfStatusOkExe(String transactionId) {
		final String applicationId = PrefUtil.getApplicationAppidPref(mContext);
		final String applicationGuid = PrefUtil.getApplicationGuidPref(mContext);

		ServerCommunicator.getInstance().sendGetPaidTicketsIfStatusOkAsync(applicationId, applicationGuid, transactionId, new PaidTicketsResultHandler(transactionId), mContext.getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Synchronized on the shared instance, so overlapping calls run their loops one after another,
	 * while the requests themselves complete asynchronously.
	 */
	public synchronized void checkIfThereIsPenndingTicketsToGet() {
		// try to get all unfetched tickets from the server
		ArrayList<String> transactionIdList = FetchedTicketsHandler.getInstance(mContext).getTransactionIdListFromDB();
		// A null or empty list sends nothing.
		if (transactionIdList != null && transactionIdList.size() > 0) {
			for (String id : transactionIdList) {
				if (DEBUG) Log.i(TAG, TAG + " transactionId: " + id);
				getPaidTicketsIfStatusOkExe(id);
			}
		}
	}
}
