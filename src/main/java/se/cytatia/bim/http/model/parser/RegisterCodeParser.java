/*
 * Reads five records in fixed order and builds a RegisterCode from the first name, the last name
 * and the fifth record, the email.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.http.SHError;

public class RegisterCodeParser extends BimParser {
    RegisterCode result = null;

    @Override
    public Object getData() {
        return result;
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException {
        String firstName = parseString();
        String lastName = parseString();
        // Records are positional, so all five are read in order to reach the email.
        int status = parseInt();
        String klarnaApiKey = parseString();
        String email = parseString();

        result = new RegisterCode(firstName, lastName, email);
        return null;
    }
}
