/*
 * Holds three long values from a clock synchronization reply: the current time in local and in UTC
 * form, and a minimum acceptable request time in milliseconds, each read and written through plain
 * accessors.
 */
package se.cytatia.bim.domain.model;

public class ClockSynchResponse {

    /**
     * The fields have package access, so other classes in this package can read or set them
     * without going through the accessors.
     */
    long currentDateTimeLocal;

    long currentDateTimeUTC;

    long minAcceptableClockSyncRequestTimeMs;

    public long getCurrentDateTimeLocal() {
        return currentDateTimeLocal;
    }

    public long getCurrentDateTimeUTC() {
        return currentDateTimeUTC;
    }

    public long getMinAcceptableClockSyncRequestTimeMs() {
        return minAcceptableClockSyncRequestTimeMs;
    }

    public void setCurrentDateTimeLocal(final long dateTime) {
        currentDateTimeLocal = dateTime;
    }

    public void setCurrentDateTimeUTC(final long dateTime) {
        currentDateTimeUTC = dateTime;
    }

    public void setMinAcceptableClockSyncRequestTimeMs(final long minimumSynchTime) {
        minAcceptableClockSyncRequestTimeMs = minimumSynchTime;
    }

}
