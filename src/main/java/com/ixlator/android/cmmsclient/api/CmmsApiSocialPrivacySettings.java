/*
 * Two privacy settings held as plain strings; the class checks neither against a fixed set of
 * values.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiSocialPrivacySettings implements Serializable {

    private String visibility;
    private String permissionRequirement;

    public CmmsApiSocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    @Override
    public String toString() {
        return "CmmsApiSocialPrivacySettings{" +
                "visibility=" + visibility +
                ", permissionRequirement=" + permissionRequirement +
                "}";
    }
}
