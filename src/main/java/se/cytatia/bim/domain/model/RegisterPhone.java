/*
 * Holds the app id, app GUID and phone number used to register a phone, plus a Klarna API key that
 * only its setter fills.
 */
package se.cytatia.bim.domain.model;

public class RegisterPhone {

    private String appGuid;

    private String appId;

    private String klarnaApiKey;

    private String phoneNumber;

    public RegisterPhone() {
    }

    public RegisterPhone(String aId, String appGuid, String phoneNumber) {
        appId = aId;
        this.appGuid = appGuid;
        this.phoneNumber = phoneNumber;
    }

    public String getAppGuid() {
        return appGuid;
    }

    public String getAppId() {
        return appId;
    }

    public String getKlarnaApiKey() {
        return klarnaApiKey;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAppGuid(String guid) {
        appGuid = guid;
    }

    public void setAppId(String id) {
        appId = id;
    }

    public void setKlarnaApiKey(String apiKey) {
        klarnaApiKey = apiKey;
    }

    public void setPhoneNumber(String number) {
        phoneNumber = number;
    }

    @Override
    public String toString() {
        // Joins labels and values with no separators, so app id A, guid G and phone 123 give
        // aId:AappGuid:GphoneNumber:123; the Klarna key is left out.
        return "aId:" + appId + "appGuid:" + appGuid + "phoneNumber:" + phoneNumber;
    }

}
