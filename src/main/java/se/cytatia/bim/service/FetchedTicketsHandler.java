/*
 * Keeps a database list of transaction ids and tells the server when a transaction's tickets have
 * been fetched. registerFetchedTicketsExe sends the app id, GUID and transaction id
 * asynchronously. When the server answers with data, that returned string is removed from the
 * list, while errors and cancels leave the id stored. One shared instance is made lazily from the
 * first context given.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class FetchedTicketsHandler {
	private Context context = null;
	private DatabaseAdapter dbAdapter = null;
	private static FetchedTicketsHandler mInstance = null;

	public FetchedTicketsHandler(Context context) {
		this.context = context;
		dbAdapter = DatabaseAdapter.getInstance(context);
	}

	public static FetchedTicketsHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FetchedTicketsHandler(context);
		}
		return mInstance;
	}

	public void addTransactionIdToDB(String transactionId) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.addFetchedTicketStatus(transactionId);
	}

	public ArrayList<String> getTransactionIdListFromDB() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		return dbAdapter.getFetchedTickets();
	}

	public void registerFetchedTickets(String transactionId) {
		registerFetchedTicketsExe(transactionId);
	}

	public void registerFetchedTicketsExe(final String transactionId) {
		try {
			final String appId = PrefUtil.getApplicationAppidPref(context);
			final String appKey = PrefUtil.getApplicationGuidPref(context);
			
			final String[] response = new String[]{appId, appKey, transactionId}; 

			// The listener deletes the id taken from the server's reply data, not the
			// transactionId argument.
			ServerCommunicator.getInstance().registerFetchedTicketsAsync(appId, appKey, transactionId, new OnHttpModelControlListener() {
				
				@Override
				public void onError(SHError error) {
					// Errors and cancels keep the id stored, so it stays in the list that
					// PendingTicketsHandler reads.
					return;
				}
				
				@Override
				public void onData(Object data, Object sender) {
					removeTransactionIdFromDB((String)data);					
				}
				
				@Override
				public void onCancel() {
					return;
				}
			}, context.getResources().openRawResource(R.raw.keystore));
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	public void removeTransactionIdFromDB(String transactionId) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteFetchedTicket(transactionId);
	}
}
