/*
 * Reads a flag record, a message title and a message body into a response object created once with
 * the parser.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.http.SHError;

public class OkToActivateTicketParser extends BimParser {

	private OkToActivateTicketResponse mOkToActivateTicket = new OkToActivateTicketResponse();

	@Override
	public OkToActivateTicketResponse getData() {
		return mOkToActivateTicket;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		// Only the exact record "T" allows activation; any other text, including an empty record,
		// gives false.
		mOkToActivateTicket.setIsOkToActivate(parseString().equals(TRUE));
		mOkToActivateTicket.setMessageTitle(parseString());
		mOkToActivateTicket.setMessageBody(parseString());
		return null;
	}
}
