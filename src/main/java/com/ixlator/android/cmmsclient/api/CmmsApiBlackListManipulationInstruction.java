package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiBlackListManipulationInstruction implements Serializable {

    private String userId;
    private String primaryPhoneNumber;
    private boolean blockCall;
    private boolean blockChat;
    private String contactType;
    private String alternativeIdentityPhoneNumber;
    private String socialId;
    private String socialType;

    public CmmsApiBlackListManipulationInstruction() {
    }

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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public void setBlockCall(boolean blockCall) {
        this.blockCall = blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public void setBlockChat(boolean blockChat) {
        this.blockChat = blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public void setAlternativeIdentityPhoneNumber(String alternativeIdentityPhoneNumber) {
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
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
