/*
 * Public fields carrying a refreshed aztec image, its validity end time, the ticket id and a
 * template list.
 */
package se.cytatia.bim.domain.model;

import java.util.ArrayList;

public class RefreshPatternResponse {
    public long aztecEndOfValidityDateTime;
    public byte[] aztecImage;
    public ArrayList<TicketPattern> templateList;
    public String ticketId;
}
