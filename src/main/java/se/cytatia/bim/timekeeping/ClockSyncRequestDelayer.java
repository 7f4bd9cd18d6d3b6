/*
 * Contract for scheduling a delayed clock sync by request id and cancelling pending ones.
 */
package se.cytatia.bim.timekeeping;

public interface  ClockSyncRequestDelayer {
    public void cancelFutureRequests();
    public void doSyncAfterDelay(int requestId, long scheduleMs);
}
