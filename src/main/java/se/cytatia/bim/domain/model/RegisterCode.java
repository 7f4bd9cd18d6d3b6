/*
 * Holds a message, a detailed message and a confirmed user data id, all given to the constructor.
 */
package se.cytatia.bim.domain.model;

public class RegisterCode {
    private String confirmedUserDataId;
    private String detailedMessage;
    private String message;

    public RegisterCode(String message, String detailedMessage, String confirmedUserDataId) {
        this.message = message;
        this.detailedMessage = detailedMessage;
        this.confirmedUserDataId = confirmedUserDataId;
    }

    /**
     * The confirmed user data id has no setter, so only the two messages can be changed after
     * construction.
     */
    public String getConfirmedUserDataId() {
        return confirmedUserDataId;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
