/*
 * Read-only, serializable profile of one identity on a social network: its record id, network type
 * and id there, name, e-mail and picture link, plus the app user and number it maps to. No code
 * here assigns the fields, so any value not filled by deserialization stays null.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class SocialIdentity implements Serializable {

    private String id;
    private String type;
    private String socialId;
    private String name;
    private String email;
    private String imageUrl;
    /** A contact's (getSocialContacts): the app's user it is at the CMMS, and that user's number. */
    private String userId;
    private String primaryPhoneNumber;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    @Override
    public String toString() {
        // The text form lists only the six profile fields, from id to imageUrl.
        return "SocialIdentity{" +
                "id=" + id +
                ", type=" + type +
                ", socialId=" + socialId +
                ", name=" + name +
                ", email=" + email +
                ", imageUrl=" + imageUrl +
                "}";
    }
}
