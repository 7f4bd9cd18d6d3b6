/*
 * Serializable result of a payment check: a status code from the constants below, a title and body
 * message, the transaction id, and lists of tickets and ticket templates that callers add one at a
 * time.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentStatus implements Serializable {

    private String body;
    private int status;
    private ArrayList<TicketPattern> templateList = new ArrayList<TicketPattern>();
    private ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
    private String title;
    private String transactionId;
    /**
     * Values for status; since an int field starts at 0, an instance whose status is never set
     * reads as PENDING.
     */
    public static final int CANCELLED = 1;
    public static final int FAILED = 3;
    public static final int INVALID_TOKEN = 5;
    public static final int OK = 2;
    public static final int PENDING = 0;

    public void addTempalte(TicketPattern tempalte) {
        templateList.add(tempalte);
    }

    public void addTicket(Ticket ticket) {
        ticketList.add(ticket);
    }

    public String getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Both list getters return the live list, not a copy, so items a caller adds through them show
     * up in this object too.
     */
    public ArrayList<TicketPattern> getTemplateList() {
        return templateList;
    }

    public ArrayList<Ticket> getTicketList() {
        return ticketList;
    }

    public String getTitle() {
        return title;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}
