package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;

public class SocialPrivacySettings implements Jsonable, Serializable {

    private String visibility;
    private String permissionRequirement;

    public SocialPrivacySettings() {
    }

    public SocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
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
        return "SocialPrivacySettings{" +
                "visibility=" + visibility +
                ", permissionRequirement=" + permissionRequirement +
                "}";
    }
}
