package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterTicketStatusParser extends BimParser {

	@Override
	public Object getData() {
		return null;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		/**
		 * We hijack the parser to start from the end. We dont use this result
		 * anyway.
		 */
		startPos = Math.max(0, parseData.length());
		// The cursor is moved to the end, so any payload is skipped.
		return super.parseAfterErrorHandling();
	}

}
