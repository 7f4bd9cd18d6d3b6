package se.cytatia.bim.fragment;

/**
 * Interface to handle callbacks from fragment to activity
 *
 */
public interface OnTicketPurchaseListener {
	
	/**
	 * Sent when a ticket type increases the number of tickets 
	 * @param ticketTypeId
	 */
	public void onIncrease(int ticketTypeId);
	
	/**
	 * Sent when a ticket type decreases the number of tickets
	 * @param ticketTypeId
	 */
	public void onDecrease(int ticketTypeId);

}
