package se.cytatia.bim.service;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.R;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

/**
 * 	This is used to let the server know that a ticket has been downloaded to a
 *	device.
 */
public class DistributedTicketsFetchedReporter {
	
	/**
	 * Weak reference, so the reporter does not keep the context alive. Sends are skipped once the
	 * context has been collected.
	 */
	WeakReference<Context> mContextRef;
	
	public DistributedTicketsFetchedReporter(Context context)
	{
		mContextRef = new WeakReference<Context>(context);
	}
	
	/**
	 * IDs are stored before sending, so a failed or lost send stays queued for
	 * reportQueuedMessages.
	 */
	private void addTicketIdsToDb(List<Ticket> tickets) {
		DatabaseAdapter.getInstance(mContextRef.get()).addFetchedDistributedTicketsToReport(generateIdTuples(tickets));
	}

	/**
	 * Each tuple is {ticketId, ticketGUID} in that order. Null or empty input gives an empty list.
	 */
	private List<String[]> generateIdTuples(List<Ticket> tickets) {
		List<String[]> ticketIdTuples = new ArrayList<String[]>();

		if (tickets != null && tickets.size() > 0)
		{
			for (Ticket ticket : tickets)
			{
				String[] ticketIdTuple = new String[]{ticket.getTicketId(), ticket.getTicketGUID()}; 
				ticketIdTuples.add(ticketIdTuple);
			}
		}

		return ticketIdTuples;
	}
	
	/**
	 * This function will send a server message asynchronously for the given list of ticket id:s.
	 * 
	 * @param ticketIdTuples Should really only contain valid id strings for proper server communication. 
	 */
	private void sendMessageWithIdTuples(final List<String[]> ticketIdTuples)
	{
		// Send reporting in a separate thread
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Checked inside the thread because the context may be collected between
				// scheduling and running.
				if (mContextRef.get() != null)
				{
					String appId = PrefUtil.getApplicationAppidPref(mContextRef.get());
					String appKey = PrefUtil.getApplicationGuidPref(mContextRef.get());
					ServerCommunicator.getInstance().reportFetchedDistributedTicketsAsync(appId, appKey, ticketIdTuples, mContextRef.get().getResources().openRawResource(R.raw.keystore), new ResponseHandler());
				}
			}}).start();
	}

	/**
	 * This function will send a server message asynchronously for the given list of tickets.
	 * @param tickets Should really only contain valid ticket objects for proper server communication. 
	 */
	private void sendMessageWithTicketList(List<Ticket> tickets)
	{
		sendMessageWithIdTuples(generateIdTuples(tickets));
	}
	
	/**
	 * This method makes sure all the fetched distributed tickets messages, that have not yet been sent to the server, are sent.
	 */
	public void reportQueuedMessages()
	{
		// Resends every queued tuple. Nothing is sent when the queue is empty or the context is
		// gone.
		if (mContextRef.get() != null)
		{
			List<String[]> ticketIdTuples = DatabaseAdapter.getInstance(mContextRef.get()).getFetchedDistributedTicketsToReport();
			if (ticketIdTuples != null && ticketIdTuples.size() > 0)
			{
				sendMessageWithIdTuples(ticketIdTuples);
			}		
		}
	}
	
	/**
	 * This is the method that should be called when tickets have been stored at the app handset.
	 * It will handle the server message in a separate thread.
	 */
	public void reportTicketsFetched(List<Ticket> tickets)
	{
		// Tickets are queued in the database first, then sent. A queue entry is removed only when
		// ResponseHandler.onData receives the server's answer.
		if (mContextRef == null || mContextRef.get() == null || tickets == null || tickets.size() == 0) return;

		// Add the ticket ID:s to DB
		addTicketIdsToDb(tickets);

		// Send the message
		sendMessageWithTicketList(tickets);
	}
	

    private class ResponseHandler implements OnHttpModelControlListener
    {
    	@Override
		public void onData(Object data, Object sender) {
			// The data is the list of ticket ids the server confirmed. Only those are removed, so
			// entries queued later stay.
			List<String> ticketIds = (List<String>) data;
			DatabaseAdapter.getInstance(mContextRef.get()).removeFetchedDistributedTicketToReport(ticketIds);
		}

		@Override
		public void onError(SHError error) {
			return;
		}

		@Override
		public void onCancel() {
			return;
		}
    }
}
