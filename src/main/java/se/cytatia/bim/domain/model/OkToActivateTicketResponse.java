/*
 * Holds a server answer on whether a ticket may be activated, plus a title and body message to
 * show with it; plain getters and setters only.
 */
package se.cytatia.bim.domain.model;

public class OkToActivateTicketResponse {

    /**
     * Starts as false, so an instance never set reads as not allowed.
     */
    private boolean mIsOkToActivate;
    private String mMessageBody;
    private String mMessageTitle;

    public boolean getIsOkToActivate() {
        return mIsOkToActivate;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getMessageTitle() {
        return mMessageTitle;
    }

    public void setIsOkToActivate(boolean isOkToactivate) {
        mIsOkToActivate = isOkToactivate;
    }

    public void setMessageBody(final String body) {
        mMessageBody = body;
    }

    public void setMessageTitle(final String title) {
        mMessageTitle = title;
    }
}
