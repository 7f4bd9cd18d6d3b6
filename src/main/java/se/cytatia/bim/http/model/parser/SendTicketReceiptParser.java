package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

/**
 * Response from sending a ticket activation receipt to server
 * 
 */
public class SendTicketReceiptParser extends BimParser {

	@Override
	protected SHError parseAfterErrorHandling() {
		return null;
	}

}
