/*
 * Reads a purchase payment status. After the base class has checked the status code, it reads the
 * transaction id, an integer status, a title and a body. Only for status 2 does it then read a
 * ticket list and a ticket template list, using helper parsers.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.TicketListParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

/**
 * Parser for the buyTicketsWithKlarna service.
 * 
 */

public class BuyTicketsWithKlarnaParser extends BimParser {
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

        // Status 2 is the only case with ticket data; for example, status 1 ends parsing right
        // after the body, with no tickets or templates.
        if (ps.getStatus() == 2) {
            // Parse the tickets if there are any
            List<Ticket> tickets = new ArrayList<Ticket>();
            // The helper returns the position where it stopped, and storing it in startPos makes
            // the template list start after the ticket records.
            startPos = new TicketListParser(startPos, parseData).parseTicketsList(tickets, false);
            for (Ticket ticket : tickets) {
                ps.addTicket(ticket);
            }

            // Parse the templates
            List<TicketPattern> templates = new ArrayList<TicketPattern>();
            startPos = new TicketPatternListParser(startPos, parseData).parseTicketPatternList(templates);
            for (TicketPattern t : templates) {
                ps.addTempalte(t);
            }
        }

        // The object is stored in the inherited result field as well as returned by getData.
        result = ps;
        return null;
    }
}
