/*
 * Result of a signup. It holds the assigned phone number, username and password, the identities
 * already known for the user, and an embedded login response, so one signup reply also carries the
 * login data. The constructor sets all eight fields in declaration order and only getters are
 * exposed.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CmmsApiSignupResponse implements Serializable {

    /**
     * A string kept as given; this class gives it no fixed set of values.
     */
    private String signupLoginNotification;
    private String phoneNumber;
    private String username;
    private String password;
    /**
     * Either identity list may be empty or hold several entries; their order is kept as passed.
     */
    private List<CmmsApiAdditionalIdentity> knownAdditionalIdentities;
    private List<CmmsApiSocialIdentity> knownSocialIdentities;
    /**
     * The nested CmmsApiLoginResponse is printed in full inside this object's toString.
     */
    private CmmsApiLoginResponse loginResponse;
    private Map<String, String> attributes;

    /**
     * Four Strings lead the argument list, so a swapped argument compiles without error.
     */
    public CmmsApiSignupResponse(String signupLoginNotification, String phoneNumber, String username, String password, List<CmmsApiAdditionalIdentity> knownAdditionalIdentities, List<CmmsApiSocialIdentity> knownSocialIdentities, CmmsApiLoginResponse loginResponse, Map<String, String> attributes) {
        this.signupLoginNotification = signupLoginNotification;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        this.knownAdditionalIdentities = knownAdditionalIdentities;
        this.knownSocialIdentities = knownSocialIdentities;
        this.loginResponse = loginResponse;
        this.attributes = attributes;
    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<CmmsApiAdditionalIdentity> getKnownAdditionalIdentities() {
        return knownAdditionalIdentities;
    }

    public List<CmmsApiSocialIdentity> getKnownSocialIdentities() {
        return knownSocialIdentities;
    }

    public CmmsApiLoginResponse getLoginResponse() {
        return loginResponse;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "CmmsApiSignupResponse{" +
                "signupLoginNotification=" + signupLoginNotification +
                ", phoneNumber=" + phoneNumber +
                ", username=" + username +
                ", password=" + password +
                ", knownAdditionalIdentities=" + knownAdditionalIdentities +
                ", knownSocialIdentities=" + knownSocialIdentities +
                ", loginResponse=" + loginResponse +
                ", attributes=" + attributes +
                "}";
    }
}
