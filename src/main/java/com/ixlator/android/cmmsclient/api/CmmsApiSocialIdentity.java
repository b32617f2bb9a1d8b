/*
 * One social-network identity: an id, a type, an id on that network, a name, an email and an image
 * address. All six are set by the constructor.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiSocialIdentity implements Serializable {

    /**
     * id and socialId are separate fields; the class does not relate them.
     */
    private String id;
    private String type;
    private String socialId;
    private String name;
    private String email;
    /**
     * Kept as a plain string; it is not parsed or checked as a URL.
     */
    private String imageUrl;

    public CmmsApiSocialIdentity(String id, String type, String socialId, String name, String email, String imageUrl) {
        this.id = id;
        this.type = type;
        this.socialId = socialId;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
    }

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

    @Override
    public String toString() {
        return "CmmsApiSocialIdentity{" +
                "id=" + id +
                ", type=" + type +
                ", socialId=" + socialId +
                ", name=" + name +
                ", email=" + email +
                ", imageUrl=" + imageUrl +
                "}";
    }
}
