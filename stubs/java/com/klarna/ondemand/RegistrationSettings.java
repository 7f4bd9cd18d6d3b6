/*
 * Stand-in for the Klarna on-demand SDK's registration settings: the phone number to prefill and
 * the user data the app's server confirmed.
 */
package com.klarna.ondemand;

import java.io.Serializable;

public class RegistrationSettings implements Serializable {

    private final String prefillPhoneNumber;
    private final String confirmedUserDataId;

    public RegistrationSettings(String prefillPhoneNumber, String confirmedUserDataId) {
        this.prefillPhoneNumber = prefillPhoneNumber;
        this.confirmedUserDataId = confirmedUserDataId;
    }

    public String getPrefillPhoneNumber() {
        return prefillPhoneNumber;
    }

    public String getConfirmedUserDataId() {
        return confirmedUserDataId;
    }
}
