/*
 * Parses a phone number update from the stream given to the constructor, using its own
 * parseData(int) instead of the base flow. If the first record is "-1", the next two records
 * become an error's title and body. Any other first record counts as success, and the next record
 * is stored as the phone number.
 */
package se.cytatia.bim.http.model.parser;

import java.io.InputStream;

import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberParser extends BimParser {
	private RegisterPhone registerPhone = new RegisterPhone();

	static final int MAX_HTTP_HEADER_SIZE = 1000;

	public UpdatePhoneNumberParser(InputStream is) {
		super(is);
	}

	@Override
	public Object getData() {
		return registerPhone;
	}

	public SHError parseData(int httpStatus) {

		byte[] parsed = parse(is);
		try {
			setParserString(new String(parsed, "UTF-8"));
			String success = parseString();
			if (success.equals(ERROR_CODE)) {
				String title = parseString();
				String body = parseString();
				return new SHError("", title, body);
			} else {
				String phoneNumber = parseString();
				registerPhone.setPhoneNumber(phoneNumber);
			}

		} catch (Exception e) {
			// Any failure ends here as an internal error, including a read error: parse then
			// returns null and the String constructor throws.
			AnalyticsTracker.getInstance().reportException(e);
			return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
		}
		return null;
	}

}
