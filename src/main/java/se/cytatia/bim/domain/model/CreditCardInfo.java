/*
 * Serializable holder of one stored payment card: its masked number, type, validity date, name, a
 * hash of the card number with the date that hash was made, a transaction id and an active flag.
 * Callers fill it through setters, then can ask isSanityCheckOk whether the fields needed to show
 * and identify the card are all present.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class CreditCardInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String creditCardMaskedNumber;
    private String creditCardType;
    private String creditCardValidDate;
    private String name;
    private String panHash;
    private String panHashCreateDate;
    private String transactionId;

    public String getCreditCardMaskedNumber() {
        return creditCardMaskedNumber;
    }

    public String getCreditCardType() {
        return creditCardType;
    }

    public String getCreditCardValidDate() {
        return creditCardValidDate;
    }

    public String getName() {
        return name;
    }

    public String getPanHash() {
        return panHash;
    }

    public String getPanHashCreateDate() {
        return panHashCreateDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True only when panHash, the masked number, the type and the valid date are all non-null;
     * empty strings still pass, and name, transactionId, panHashCreateDate and active are not
     * checked at all.
     */
    public boolean isSanityCheckOk() {
        return panHash != null && creditCardMaskedNumber != null && creditCardType != null && creditCardValidDate != null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreditCardMaskedNumber(String creditCardMaskedNumber) {
        this.creditCardMaskedNumber = creditCardMaskedNumber;
    }

    public void setCreditCardType(String creditCardType) {
        this.creditCardType = creditCardType;
    }

    public void setCreditCardValidDate(String creditCardValidDate) {
        this.creditCardValidDate = creditCardValidDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPanHash(String panHash) {
        this.panHash = panHash;
    }

    public void setPanHashCreateDate(String panHashCreateDate) {
        this.panHashCreateDate = panHashCreateDate;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}
