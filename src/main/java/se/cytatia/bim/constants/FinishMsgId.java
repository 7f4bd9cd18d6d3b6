/*
 * Integer result codes that mark how a purchase, card PIN, agreement or error flow ended. The
 * values are not contiguous (1, 4, 6, 7, 9, 12, 19 and 20 are unused), so they cannot serve as
 * array indices or be looped over by range.
 */
package se.cytatia.bim.constants;

public class FinishMsgId {
    public static final int DEFAULT = 0;

    public static final int TICKET_PURCHASE_CONFIRM_REGISTER_CARD = 2;
    public static final int TICKET_PURCHASE_CONFIRM_OK = 3;
    public static final int TICKET_PURCHASE_CONFIRM_ERROR_CANCEL = 5;

    public static final int OUTH_CARD_SECURITY_PIN_OK = 8;

    public static final int KLARNA_TICKET_PURCHASE_SUCCESS = 10;
    public static final int KLARNA_TICKET_PURCHASE_FAILURE = 11;

    public static final int REGISTER_USER_AGREEMENT_CONFIRM_OK = 13;
    public static final int REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED = 14;
    public static final int REGISTER_USER_AGREEMENT_DISPLAYED = 15;

    public static final int REGISTER_ON_BACK = 16;
    public static final int CONFIRM_OK = 17;

    public static final int OUTH_CARD_SECURITY_NO_RETRIES = 18;

    public static final int ON_ERROR = 21;
    public static final int INVALID_TOKEN = 22;
    public static final int NEW_OUTH_CARD_SECURITY_PIN_OK = 23;
}
