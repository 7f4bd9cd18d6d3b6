/*
 * Reads a refreshed ticket: its id, a list of ticket templates, an Aztec image and an optional
 * end-of-validity time, each part starting where the previous one stopped. The two helper parsers
 * share parseData, and their returned position is copied into startPos before the next plain read.
 */
package se.cytatia.bim.http.model.parser;

import android.text.TextUtils;

import java.util.ArrayList;

import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.partialparsers.AztecImageParser;
import se.cytatia.bim.http.model.parser.partialparsers.TicketPatternListParser;

public class GetRefreshTicketPatternParser extends BimParser {
	RefreshPatternResponse mResponse = new RefreshPatternResponse();

	@Override
	public Object getData() {
		return mResponse;
	}

	@Override
	protected SHError parseAfterErrorHandling() throws BimParserException {
		mResponse = new RefreshPatternResponse();
		mResponse.ticketId = parseString();

		mResponse.templateList = new ArrayList<TicketPattern>();

		startPos = new TicketPatternListParser(startPos, parseData)
				.parseTicketPatternList(mResponse.templateList);

		AztecImageParser.ParserResponse parserResponse = new AztecImageParser(startPos,
				parseData).parse();
		startPos = parserResponse.nextStartPos;
		mResponse.aztecImage = parserResponse.aztecImage;

		String EOValidityTime = parseString();
		// An empty or null time record leaves aztecEndOfValidityDateTime at its default. A
		// non-numeric one makes parseLong throw, which the base parseData reports as a
		// communication error.
		if (!TextUtils.isEmpty(EOValidityTime)) {
			mResponse.aztecEndOfValidityDateTime = Long
					.parseLong(EOValidityTime);
		}

		int numberOfSyncedTickets = parseInt();

        return null;
	}
}
