/*
 * Reads a count record followed by that many ticket id records into a new list.
 */
package se.cytatia.bim.http.model.parser;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.http.SHError;

public class RegisterFetchedDistributedTicketsParser extends BimParser {

	List<String> mTicketIds;

	@Override
	public Object getData() {
		return mTicketIds;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		mTicketIds = new ArrayList<String>();

		// A count of 0 or less yields an empty list; fewer ids than the count make parseString
		// throw.
		int numberOfTickets = Integer.parseInt(parseString());
		for (int i = 0; i < numberOfTickets; i++) {
			mTicketIds.add(parseString());
		}
		return null;
	}

}
