/*
 * One block or unblock instruction for a contact. The contact is named by a user id, a primary
 * phone number, an alternative identity number, or a social id and type, and call and chat
 * blocking are chosen separately. The fields match BlackListManipulationInstruction in the data
 * package in the same order, but no code here converts between the two.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiBlackListManipulationInstruction implements Serializable {

    private String userId;
    private String primaryPhoneNumber;
    /**
     * The two flags are independent, so call and chat blocking can be set in any combination.
     */
    private boolean blockCall;
    private boolean blockChat;
    /**
     * A free string; this class checks it against no fixed set of values.
     */
    private String contactType;
    private String alternativeIdentityPhoneNumber;
    /**
     * socialId and socialType are separate strings; nothing here requires both to be set or
     * validates the type.
     */
    private String socialId;
    private String socialType;

    /**
     * Six Strings and two booleans are assigned in declaration order, so a swapped argument
     * compiles without error.
     */
    public CmmsApiBlackListManipulationInstruction(String userId, String primaryPhoneNumber, boolean blockCall, boolean blockChat, String contactType, String alternativeIdentityPhoneNumber, String socialId, String socialType) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
    }

    public String getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    @Override
    public String toString() {
        return "CmmsApiBlackListManipulationInstruction{" +
                "userId=" + userId +
                ", primaryPhoneNumber=" + primaryPhoneNumber +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                ", contactType=" + contactType +
                ", alternativeIdentityPhoneNumber=" + alternativeIdentityPhoneNumber +
                ", socialId=" + socialId +
                ", socialType=" + socialType +
                "}";
    }
}
