/*
 * Immutable pair of privacy choices: who may see the user, and what permission others need. It is
 * serializable, and through Jsonable it renders itself as JSON.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;

public class SocialPrivacySettings implements Jsonable, Serializable {

    private String visibility;
    private String permissionRequirement;

    public SocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    @Override
    public String toJsonString() {
        // Gson writes both fields under their Java names, as
        // {"visibility":…,"permissionRequirement":…}. By Gson's default, a null field is left out
        // of the output.
        return new Gson().toJson(this);
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    @Override
    public String toString() {
        return "SocialPrivacySettings{" +
                "visibility=" + visibility +
                ", permissionRequirement=" + permissionRequirement +
                "}";
    }
}
