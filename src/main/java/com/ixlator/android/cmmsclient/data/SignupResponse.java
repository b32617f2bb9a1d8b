package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SignupResponse implements Serializable {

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

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    public void setSignupLoginNotification(String signupLoginNotification) {
        this.signupLoginNotification = signupLoginNotification;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public List<AdditionalIdentity> getKnownAdditionalIdentities() {
        return knownAdditionalIdentities;
    }

    public void setKnownAdditionalIdentities(List<AdditionalIdentity> knownAdditionalIdentities) {
        this.knownAdditionalIdentities = knownAdditionalIdentities;
    }

    public List<SocialIdentity> getKnownSocialIdentities() {
        return knownSocialIdentities;
    }

    public void setKnownSocialIdentities(List<SocialIdentity> knownSocialIdentities) {
        this.knownSocialIdentities = knownSocialIdentities;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public void setLoginResponse(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;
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
