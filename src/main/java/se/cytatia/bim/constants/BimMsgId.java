/*
 * Fixed integer identifiers 0 to 2 for three kinds of app message.
 */
package se.cytatia.bim.constants;

public class BimMsgId {

    public static final int TICKET_PURCHASE_FINISHED = 0;
    public static final int OUTH_OK = 1;
    public static final int ON_KEY_BACK = 2;
}
