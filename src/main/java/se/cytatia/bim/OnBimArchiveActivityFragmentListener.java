package se.cytatia.bim;

import se.cytatia.bim.domain.model.Ticket;

/**
 * Adds callbacks for opening tickets from the archive by list position.
 */
public interface OnBimArchiveActivityFragmentListener extends OnBimActivityFragmentListener
{
	void onStartTicket(int position, boolean justActivated);
	void onStartConsumedTicket(int position);
	void onStartTicketNoValidPattern(int position, Ticket ticket);
}
