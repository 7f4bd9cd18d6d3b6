/*
 * Holds the reply to registering an active user: an OK or ERROR status, an error title and body
 * for the failure case, a confirmed user data id and a Klarna API key.
 */
package se.cytatia.bim.domain.model;

public class RegisterActiveUser {
    /**
     * Status starts at 0, so an instance whose status is never set reads as OK rather than ERROR.
     */
    public static final int ERROR = 1;
    public static final int OK = 0;

    private String confirmedUserDataId;
    private String errorBody;
    private String errorTitle;
    private String klarnaApiKey;
    private int status;

    public String getConfirmedUserDataId() {
        return confirmedUserDataId;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getKlarnaApiKey() {
        return klarnaApiKey;
    }

    public int getStatus() {
        return status;
    }

    public void setConfirmedUserDataId(String confirmedUserDataId) {
        this.confirmedUserDataId = confirmedUserDataId;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setKlarnaApiKey(String klarnaKey) {
        klarnaApiKey = klarnaKey;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
