package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.http.SHError;

public class PreparePaymentParser extends BimParser {
	private PreparePayment preparePayment;

	@Override
	public Object getData() {
		return preparePayment;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		preparePayment = new PreparePayment();
		int status = parseInt();
		preparePayment.setStatus(status);
		// The status decides which records follow: 0 gives a payment id; 2 gives title, body and
		// the server's user agreement version; any other value gives title and body.
		switch (status) {
		case 0:
			String paymentId = parseString();
			preparePayment.setPaymentId(paymentId);
			break;
        case 2:
            preparePayment.setErrorTitle(parseString());
            preparePayment.setErrorBody(parseString());

            // Problem: The user agreement version on the client was not the
            // same as on the server. The client needs to update its user
            // agreement version to the server.
            int serverSideUserAgreementVersion = parseInt();
            preparePayment.setNewUserAgreementVersion(serverSideUserAgreementVersion);
            break;
        default:
			preparePayment.setErrorTitle(parseString());
			preparePayment.setErrorBody(parseString());
			break;
		}
		return null;
	}

}
