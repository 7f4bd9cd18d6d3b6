/*
 * Reads a payment status in the same record order as the purchase parser: transaction id, integer
 * status, title and body, then, only for status 2, a ticket list and a template list. Helper
 * parsers read the two lists and return the position where they stopped, which is written back to
 * startPos.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

/**
 * Parser for the getPaidTicketsIfStatusOk service. Parses the response
 * received from the server.
 * 
 */
public class GetPaidTicketsIfStatusOkParser extends BimParser {
	private PaymentStatus ps = null;

	@Override
	public Object getData() {
		return ps;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		ps = new PaymentStatus();
		ps.setTransactionId(parseString());
		ps.setStatus(parseInt());
		ps.setTitle(parseString());
		ps.setBody(parseString());
        // Storing the object before the status check means result and getData both hold it even
        // when no tickets follow.
        result = ps;

		// Any status but 2 ends parsing here; for example, status 0 returns right after the body
		// with an empty ticket set.
		if (ps.getStatus() != 2) {
			return null;
		}

		// Parse the tickets if there are any
		List<Ticket> tickets = new ArrayList<Ticket>();
		// Assigning the returned position keeps the template list and later reads aligned after
		// the ticket records.
		startPos = new TicketListParser(startPos, parseData).parseTicketsList(
				tickets, false);
		for (Ticket ticket : tickets) {
			ps.addTicket(ticket);
		}

		List<TicketPattern> templates = new ArrayList<TicketPattern>();
		startPos = new TicketPatternListParser(startPos, parseData)
				.parseTicketPatternList(templates);
		for (TicketPattern t : templates) {
			ps.addTempalte(t);
		}

        if (ps.getStatus() == 2) {
            int numberOfSyncedTickets = parseInt();

            ClockSynchResponse clockSynchResponse =
                    new ClockSynchResponse();
            clockSynchResponse.setCurrentDateTimeUTC(Long.parseLong(parseString()));
            clockSynchResponse.setMinAcceptableClockSyncRequestTimeMs(Integer.MAX_VALUE);
            clockSynchResponse.setCurrentDateTimeLocal(Long.parseLong(parseString()));
        }

		return null;
	}
}
