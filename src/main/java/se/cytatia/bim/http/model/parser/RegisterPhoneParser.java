/*
 * Reads four records into a new RegisterPhone, in order: app id, app GUID, phone number and an API
 * key. getData returns null until parsing runs.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;

public class RegisterPhoneParser extends BimParser {
	private RegisterPhone registerPhone;

	@Override
	public Object getData() {
		return registerPhone;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
        registerPhone = new RegisterPhone();
        registerPhone.setAppId(parseString());
        registerPhone.setAppGuid(parseString());
        registerPhone.setPhoneNumber(parseString());
        registerPhone.setKlarnaApiKey(parseString());
		return null;
	}
}
