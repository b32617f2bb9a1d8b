/*
 * Describes one address book entry: a uid, a phone number, a display name, photo and contact ids,
 * and a flag for whether the contact has the app. ApplicationUsersQueryRequest sends a list of
 * these entries, so they travel through Java serialization.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BNativeAddressBookEntry implements Serializable {

    private String uid;
    private String phoneNumber;
    /**
     * Primitive fields default to false and 0 rather than null, so an unset entry looks the same
     * as one where hasApp was set to false or an id was set to 0.
     */
    private boolean hasApp;
    private String displayName;
    private long photoId;
    private long contactId;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Follows the boolean getter convention for the field hasApp, so bean tools map it back to a
     * property named hasApp.
     */
    public boolean isHasApp() {
        return hasApp;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "BNativeAddressBookEntry{" +
                "uid=" + uid +
                ", phoneNumber=" + phoneNumber +
                ", hasApp=" + hasApp +
                ", displayName=" + displayName +
                ", photoId=" + photoId +
                ", contactId=" + contactId +
                "}";
    }
}
