/*
 * Holds what a signup returns: username, password, phone number, a notification text, attributes,
 * lists of known additional and social identities, and a nested LoginResponse with the client
 * configuration.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SignupResponse implements Serializable {

    /**
     * All fields are private with getters only and no setters or constructor, so each reads as
     * null when it was not filled.
     */
    private String username;
    private String password;
    private String phoneNumber;
    private String signupLoginNotification;
    private Map<String, String> attributes;
    private List<AdditionalIdentity> knownAdditionalIdentities;
    private List<SocialIdentity> knownSocialIdentities;
    private LoginResponse loginResponse;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<AdditionalIdentity> getKnownAdditionalIdentities() {
        return knownAdditionalIdentities;
    }

    public List<SocialIdentity> getKnownSocialIdentities() {
        return knownSocialIdentities;
    }

    /**
     * Returns null when no login configuration was filled, so callers must check it before calling
     * its getters.
     */
    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    @Override
    public String toString() {
        return "SignupResponse{" +
                "username=" + username +
                ", password=" + password +
                ", phoneNumber=" + phoneNumber +
                ", signupLoginNotification=" + signupLoginNotification +
                ", attributes=" + attributes +
                ", knownAdditionalIdentities=" + knownAdditionalIdentities +
                ", knownSocialIdentities=" + knownSocialIdentities +
                ", loginResponse=" + loginResponse +
                "}";
    }
}
