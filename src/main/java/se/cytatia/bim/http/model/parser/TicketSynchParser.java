/*
 * Reads a ticket sync response: a count of tickets to remove, followed by an id and status pair
 * for each. It then reads a ticket list and, only if that list is non-empty, a ticket template
 * list. Helper parsers read the two lists from startPos over the shared parseData and return the
 * position after their records, which is stored back into startPos.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

/**
 * Parsed content after a ticket synch request
 * 
 */
public class TicketSynchParser extends BimParser {
	private TicketSynchResponse mResponse;

	/**
	 * Holds the three lists filled by one parse; each starts empty, so parts with no records stay
	 * empty rather than null.
	 */
	public static class TicketSynchResponse {
		public List<TicketToRemove> ticketsToRemove = new ArrayList<TicketToRemove>();
		public List<Ticket> newTickets = new ArrayList<Ticket>();
		public List<TicketPattern> ticketPatterns = new ArrayList<TicketPattern>();
	}

	/**
	 * This parser fills only the ticket id and status; the message title and body stay null.
	 */
	public static class TicketToRemove {
		private String mTicketId;
		private String mStatus;
		private String mMessageBody;
		private String mMessageTitle;

		public String getMessageBody() {
			return mMessageBody;
		}

		public String getMessageTitle() {
			return mMessageTitle;
		}

		public String getStatus() {
			return mStatus;
		}

		public String getTicketId() {
			return mTicketId;
		}

		public void setMessageBody(String messageBody) {
			mMessageBody = messageBody;
		}

		public void setMessageTitle(String messageTitle) {
			mMessageTitle = messageTitle;
		}

		public void setStatus(String status) {
			mStatus = status;
		}

		public void setTicketId(String ticketId) {
			mTicketId = ticketId;
		}
	}

	@Override
	public Object getData() {
		return mResponse;
	}

	@Override
	public SHError parseAfterErrorHandling() throws BimParserException {
		mResponse = new TicketSynchResponse();

		// A count of 0 skips the loop, and the ticket list is read straight after the count
		// record.
		int numberOfRemovedTickets = Integer.parseInt(parseString());
		for (int i = 0; i < numberOfRemovedTickets; i++) {
			TicketToRemove ticketToRemove = new TicketToRemove();
			ticketToRemove.setTicketId(parseString());
			ticketToRemove.setStatus(parseString());
			mResponse.ticketsToRemove.add(ticketToRemove);
		}

		startPos = new TicketListParser(startPos, parseData).parseTicketsList(
				mResponse.newTickets, true);
		// With no new tickets, no template records are read and parsing ends after the ticket
		// list.
		if (mResponse.newTickets.size() > 0) {
			startPos = new TicketPatternListParser(startPos, parseData)
					.parseTicketPatternList(mResponse.ticketPatterns);
		}

		return null;
	}
}
