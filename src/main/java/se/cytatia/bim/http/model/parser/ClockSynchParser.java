/*
 * Reads three numeric records in order: UTC time, the minimum acceptable clock sync request time
 * in ms, and local time. The response object exists from construction, so getData never returns
 * null.
 */
package se.cytatia.bim.http.model.parser;

import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;

public class ClockSynchParser extends BimParser {

    private ClockSynchResponse clockSynchResponse = new ClockSynchResponse();

    @Override
    public Object getData() {
        return clockSynchResponse;
    }

    @Override
    public SHError parseAfterErrorHandling() throws BimParserException {
        // A non-numeric record makes Long.parseLong throw, which the base parseData reports as a
        // communication error.
        clockSynchResponse.setCurrentDateTimeUTC(Long.parseLong(parseString()));
        clockSynchResponse.setMinAcceptableClockSyncRequestTimeMs(Long.parseLong(parseString()));
        clockSynchResponse.setCurrentDateTimeLocal(Long.parseLong(parseString()));

        return null;
    }

}
