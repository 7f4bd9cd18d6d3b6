/*
 * Reads five card records in fixed order: transaction id, PAN hash, masked number, card type and
 * valid date. The card object is published through the inherited result field only if it passes
 * its sanity check.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;

/**
 * Used to parse the response obtained from a getCreditcardInfo data request.
 */

public class GetCreditcardInfoParser extends BimParser {

    @Override
    public Object getData() {
        return result;
    }

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
        CreditCardInfo ccInfo = new CreditCardInfo();
        ccInfo.setTransactionId((parseString()));
        ccInfo.setPanHash((parseString()));
        ccInfo.setCreditCardMaskedNumber(parseString());
        ccInfo.setCreditCardType(parseString());
        ccInfo.setCreditCardValidDate(parseString());

        // Check that we got expected data in return
        if (ccInfo.isSanityCheckOk()) {
            result = ccInfo;
        } else {
            // A failed check leaves result unchanged, which is null on a fresh parser, and returns
            // an internal error rather than null.
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        return null;
    }
}
