/*
 * Parses nothing after the status code; the inherited getData always returns null.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class LogAlarmParser extends BimParser {

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		return super.parseAfterErrorHandling();
	}

}
