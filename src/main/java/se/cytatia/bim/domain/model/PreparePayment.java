/*
 * Holds the reply to a prepare-payment step: a status code from the constants below, an error
 * title and body, a new user agreement version, a payment id and a url.
 */
package se.cytatia.bim.domain.model;

public class PreparePayment {

    public static final int STATUS_CAMPAIGN_ALREADY_USED = 5;
    public static final int STATUS_CAMPAIGN_NOT_ACTIVE = 4;
    public static final int STATUS_NEW_AGREEMENT = 2;

    /**
     * An int field starts at 0, so status reads as STATUS_OK until setStatus is called with
     * another code.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_PRICE_CHANGES = 3;
    public static final int STATUS_REREGISTRATION = 1;
    private String errorBody;
    private String errorTitle;
    private int newUserAgreementVersion;
    private String paymentId;
    private int status;
    private String url;

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public int getNewUserAgreementVersion() {
        return newUserAgreementVersion;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the value given to setPaymentId; the class keeps a single id field that is written
     * as the payment id and read as the transaction id.
     */
    public String getTransactionId() {
        return paymentId;
    }

    public String getUrl() {
        return url;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setNewUserAgreementVersion(int newUserAgreementVersion) {
        this.newUserAgreementVersion = newUserAgreementVersion;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
