/*
 * Reads an integer status, then either a confirmed user data id and an API key for status 0, or an
 * error title and body for any other status.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterActiveUser;
import se.cytatia.bim.http.SHError;

public class RegisterActiveUserParser extends BimParser {
	private RegisterActiveUser registerActiveUser;

	@Override
	public Object getData() {
		return registerActiveUser;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		// Status is read before the object is built, so a non-integer status throws from parseInt
		// and registerActiveUser stays null.
		int status = parseInt();
		registerActiveUser = new RegisterActiveUser();
		registerActiveUser.setStatus(status);
		switch (status) {
		case 0:
			String confirmedUserDataId = parseString();
			String klarnaApiKey = parseString();

			registerActiveUser.setConfirmedUserDataId(confirmedUserDataId);
			registerActiveUser.setKlarnaApiKey(klarnaApiKey);
			break;

		default:
			String errorTitle = parseString();
			String errorBody = parseString();
			registerActiveUser.setErrorTitle(errorTitle);
			registerActiveUser.setErrorBody(errorBody);
			break;
		}
		return null;
	}
}
