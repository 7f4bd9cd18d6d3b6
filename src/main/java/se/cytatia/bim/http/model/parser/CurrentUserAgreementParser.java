/*
 * Reads one integer record as the user agreement version; getData returns 0 until parsing
 * succeeds, boxed as an Integer.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.http.SHError;

public class CurrentUserAgreementParser extends BimParser {

    private int version = 0;

    @Override
    public Object getData() {
        return version;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        version = Integer.parseInt(parseString());
        return null;
    }

}
