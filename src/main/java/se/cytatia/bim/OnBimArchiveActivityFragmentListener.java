package se.cytatia.bim;

import se.cytatia.bim.domain.model.Ticket;

/**
 * Adds callbacks for opening tickets from the archive by transaction id.
 */
public interface OnBimArchiveActivityFragmentListener extends OnBimActivityFragmentListener
{
	void onStartTicket(int transactionId, boolean isValidTicket);
	void onStartConsumedTicket(int transactionId);
	void onStartTicketNoValidPattern(int transactionId, Ticket ticket);
}
