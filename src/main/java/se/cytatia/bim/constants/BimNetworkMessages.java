/*
 * Holds the short string codes that name each network request type, plus a lookup that turns a
 * code back into its constant's name for readable output. Codes are matched by exact,
 * case-sensitive string equality, so callers must pass the very string held in the constant.
 */
package se.cytatia.bim.constants;

public class BimNetworkMessages {
    /**
     * All codes here are distinct, which getPrettyName relies on, since its first matching branch
     * wins; a new code also needs its own branch there or it is reported as "?".
     */
    public static final String GET_TICKET_TYPES = "td21";
    public static final String GET_CURRENT_USER_AGREEMENT = "ua93";
    public static final String UPDATE_PHONE_NUMBER = "sw28";
    public static final String PREPARE_PAYMENT_NEW_CARD = "pw56";
    public static final String PREPARE_PAYMENT_PREREGISTERED_CARD = "pe72";
    public static final String REGISTER_PHONE = "rp37";
    public static final String REGISTER_ACTIVATION_CODE = "qp87";
    public static final String REGISTER_FETCHED_TICKETS_BY_TRANSACTION = "f33";
    public static final String REGISTER_FETCHED_DISTRIBUTED_TICKETS = "f34";
    public static final String GET_PAID_TICKETS_IF_STATUS_OK = "qc59";
    public static final String CLOCK_SYNC = "cs42";
    public static final String TICKET_SYNC_V2 = "ts78";
    public static final String REFRESH_TICKET_PATTERN = "ar17";
    public static final String GET_OK_TO_ACTIVATE_TICKET = "ac43";
    public static final String REGISTER_ACTIVE_USER_CODE = "ra51";
    public static final String GET_CREDIT_CARD_INFO = "ci18";
    public static final String BUY_TICKETS_WITH_KLARNA = "bt16";
    public static final String REGISTER_TICKET_STATUS = "s14";
    public static final String GET_KLARNA_USER_DATA = "gu55";
    public static final String SEND_TICKET_RECEIPT = "tr63";
    public static final String LOG_ALARM = "lw81";

    /**
     * Tests the code against each constant in turn with equals, so a null code throws
     * NullPointerException rather than reaching the fallback.
     */
    public static String getPrettyName(String code) {
        //Returns a human readable name for a message code.

        if (code.equals(BUY_TICKETS_WITH_KLARNA)) {
            return "BUY_TICKETS_WITH_KLARNA";
        } else if (code.equals(CLOCK_SYNC)) {
            return "CLOCK_SYNC";
        } else if (code.equals(GET_CURRENT_USER_AGREEMENT)) {
            return "GET_CURRENT_USER_AGREEMENT";
        } else if (code.equals(GET_PAID_TICKETS_IF_STATUS_OK)) {
            return "GET_PAID_TICKETS_IF_STATUS_OK";
        } else if (code.equals(GET_CREDIT_CARD_INFO)) {
            return "GET_CREDIT_CARD_INFO";
        } else if (code.equals(REFRESH_TICKET_PATTERN)) {
            return "REFRESH_TICKET_PATTERN";
        } else if (code.equals(GET_TICKET_TYPES)) {
            return "GET_TICKET_TYPES";
        } else if (code.equals(PREPARE_PAYMENT_PREREGISTERED_CARD)) {
            return "PREPARE_PAYMENT_PREREGISTERED_CARD";
        } else if (code.equals(PREPARE_PAYMENT_NEW_CARD)) {
            return "PREPARE_PAYMENT_NEW_CARD";
        } else if (code.equals(REGISTER_ACTIVATION_CODE)) {
            return "REGISTER_ACTIVATION_CODE";
        } else if (code.equals(REGISTER_FETCHED_TICKETS_BY_TRANSACTION)) {
            return "REGISTER_FETCHED_TICKETS_BY_TRANSACTION";
        } else if (code.equals(REGISTER_FETCHED_DISTRIBUTED_TICKETS)) {
            return "REGISTER_FETCHED_DISTRIBUTED_TICKETS";
        } else if (code.equals(REGISTER_PHONE)) {
            return "REGISTER_PHONE";
        } else if (code.equals(UPDATE_PHONE_NUMBER)) {
            return "UPDATE_PHONE_NUMBER";
        } else if (code.equals(TICKET_SYNC_V2)) {
            return "TICKET_SYNC V2";
        } else if (code.equals(REGISTER_TICKET_STATUS)) {
            return "REGISTER_TICKET_STATUS";
        } else if (code.equals(GET_OK_TO_ACTIVATE_TICKET)) {
            return "GET_OK_TO_ACTIVATE_TICKET";
        } else if (code.equals(SEND_TICKET_RECEIPT)) {
            return "SEND_TICKET_RECEIPT";
        } else if (code.equals(LOG_ALARM)) {
            return "LOG_ALARM";
        }
        // Reached by any unmatched code; for example, REGISTER_ACTIVE_USER_CODE and
        // GET_KLARNA_USER_DATA have no branch above, so both come out as "?".
        return "?";
    }

}
