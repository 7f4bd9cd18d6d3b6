/*
 * Reads one record and exposes it as a String through the inherited result field.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedTicketsParser extends BimParser {

	@Override
	public Object getData() {
		return result;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		result = parseString();
		return null;
	}

}
