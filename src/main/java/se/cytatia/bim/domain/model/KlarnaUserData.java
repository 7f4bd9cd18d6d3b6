/*
 * Carries a user's phone, given name, family name and email, all set together by the constructor.
 */
package se.cytatia.bim.domain.model;

public class KlarnaUserData {
    private String phone;
    private String givenName;
    private String familyName;
    private String email;

    public KlarnaUserData(String phone, String givenName, String familyName, String email) {
        this.phone = phone;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Email is the only field that can change after construction; the other three have no setters.
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
