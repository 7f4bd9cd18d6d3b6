/*
 * Describes one ticket status report: which ticket, by id and UUID, what happened as one of the
 * constants below, and when, as a long time value.
 */
package se.cytatia.bim.domain.model;

public class StatusReportType {

    public static final int TICKET_ACTIVATED = 0;
    public static final int TICKET_VALID_TIME_PASSED = 1;

    private int statusType;
    private String ticketId;
    private String ticketUuid;
    private long time;

    public StatusReportType() {

    }

    public StatusReportType(String ticketId, String ticketUuid, int statusType, long time) {
        this.ticketId = ticketId;
        this.ticketUuid = ticketUuid;
        this.statusType = statusType;
        this.time = time;
    }

    /**
     * The time field is exposed under the name serverLocalTime; the constructor's last argument
     * and setServerLocalTime both write it.
     */
    public long getServerLocalTime() {
        return time;
    }

    public int getStatusType() {
        return statusType;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTicketUuid() {
        return ticketUuid;
    }

    public void setServerLocalTime(long time) {
        this.time = time;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setTicketUuid(String uuid) {
        this.ticketUuid = uuid;
    }

}
