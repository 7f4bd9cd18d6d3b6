/*
 * Reads four records in fixed order, first name, last name, address and email, into one user data
 * object.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.KlarnaUserData;
import se.cytatia.bim.http.SHError;

public class KlarnaUserDataParser extends BimParser {
    /**
     * Declaring result here hides the inherited field, so getData returns this one and the base
     * field stays unset.
     */
    KlarnaUserData result = null;

    @Override
    public Object getData() {
        return result;
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException {
        String firstName = parseString();
        String lastName = parseString();
        String address = parseString();
        String emailAddress = parseString();

        result = new KlarnaUserData(firstName, lastName, address, emailAddress);
        return null;
    }
}
