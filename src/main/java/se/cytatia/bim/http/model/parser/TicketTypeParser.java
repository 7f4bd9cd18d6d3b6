/*
 * Reads the ticket types on offer and related purchase settings into one container created with
 * the parser. The records come strictly in this order: a count and six records per ticket type,
 * then a from and to pair, the purchase and user agreement versions, customer information text and
 * a return ticket flag.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.TicketInformation;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;

public class TicketTypeParser extends BimParser {

	private TicketTypesContainer ticketTypesContainer = new TicketTypesContainer();

	public TicketTypeParser() {
	}

	@Override
	public Object getData() {
		return ticketTypesContainer;
	}

    @Override
    protected SHError parseAfterErrorHandling() throws BimParserException {
		ArrayList<TicketType> ticketTypeList = new ArrayList<TicketType>();
        int size = Integer.parseInt(parseString());
		// A count of 0 skips the loop and stores an empty type list; every later record is still
		// read.
		for (int i = 0; i < size; i++) {
			TicketType ticketType = new TicketType();
			ticketType.setId(Integer.parseInt(parseString()));
			ticketType.setName(parseString());
			ticketType.setShortDescription(parseString());
			// Decimal commas become points because Double.parseDouble accepts only a point; for
			// example, "12,50" becomes 12.5.
			ticketType.setPrice(Double.parseDouble(parseString().replace(',',
					'.')));
			ticketType.setVat(Double.parseDouble(parseString().replace(',', '.')));
			ticketType.setIconId(Integer.parseInt(parseString()));
			ticketTypeList.add(ticketType);
		}

		TicketInformation ticketInformation = new TicketInformation();
		ticketInformation.setFrom(parseString());
		ticketInformation.setTo(parseString());

		ticketTypesContainer.setTicketTypeList(ticketTypeList);
		ticketTypesContainer.setTicketInfo(ticketInformation);

        int purchaseAgreementVersion = Integer.parseInt(parseString());
		ticketTypesContainer.setPurchaseAgreementVersion(purchaseAgreementVersion);

        int userAgreementVersion = Integer.parseInt(parseString());
		ticketTypesContainer.setUserAgreementVersion(userAgreementVersion);

		String customerInformation = parseString();
		ticketTypesContainer.setCustomerInformation(customerInformation);

		String returnTicketStatus = parseString();
		// Return tickets are enabled only when the record is exactly "T"; any other text disables
		// them.
		ticketTypesContainer.setReturnTicketEnabled(TRUE.equals(returnTicketStatus));

        return null;
    }


}
