package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiSocialPrivacySettings implements Serializable {

    private String visibility;
    private String permissionRequirement;

    public CmmsApiSocialPrivacySettings() {
    }

    public CmmsApiSocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    public void setPermissionRequirement(String permissionRequirement) {
        this.permissionRequirement = permissionRequirement;
    }

    @Override
    public String toString() {
        return "CmmsApiSocialPrivacySettings{" +
                "visibility=" + visibility +
                ", permissionRequirement=" + permissionRequirement +
                "}";
    }
}
