/*
 * Holds a client configuration: resource allocations, service definitions, a string attribute map
 * and several policy, override-list, codec, audio and version strings. The JSON constructor parses
 * the whole object with Gson into a temporary instance and copies each field across, so JSON keys
 * must match the field names exactly. The no-argument constructor leaves every field null. Getters
 * return the stored values as they are, with no copying.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The client configuration a CMMS login returns; the JSON keys are the field names.
 */
public class LoginResponse implements Serializable {

    private List<ResourceAllocation> resources;
    private List<ServiceDefinition> services;
    private String nmr;
    private Map<String, String> attributes;
    private String voipPolicyRules;
    private String overrideVoipList;
    private String overrideMobileList;
    private String overrideSMSList;
    private String prioritizedCodecs;
    private String audioConfiguration;
    private String clientConfigurationVersion;

    public LoginResponse() {
    }

    public LoginResponse(JSONObject json) throws JSONException {
        LoginResponse r;
        // A null json makes toString throw NullPointerException inside this try, so it surfaces as
        // JSONException like any Gson parse or type error.
        try {
            r = new Gson().fromJson(json.toString(), LoginResponse.class);
        } catch (RuntimeException e) {
            // Only the message is kept; the original exception is not attached as a cause, so its
            // stack trace is lost.
            throw new JSONException(e.getMessage());
        }
        // Gson cannot fill the object under construction, so the parsed copy's fields are moved
        // one by one; a new field must be added to this list or it stays null.
        resources = r.resources;
        services = r.services;
        nmr = r.nmr;
        attributes = r.attributes;
        voipPolicyRules = r.voipPolicyRules;
        overrideVoipList = r.overrideVoipList;
        overrideMobileList = r.overrideMobileList;
        overrideSMSList = r.overrideSMSList;
        prioritizedCodecs = r.prioritizedCodecs;
        audioConfiguration = r.audioConfiguration;
        clientConfigurationVersion = r.clientConfigurationVersion;
    }

    public List<ResourceAllocation> getResources() {
        return resources;
    }

    public List<ServiceDefinition> getServices() {
        return services;
    }

    public String getNmr() {
        return nmr;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getVoipPolicyRules() {
        return voipPolicyRules;
    }

    public String getOverrideVoipList() {
        return overrideVoipList;
    }

    public String getOverrideMobileList() {
        return overrideMobileList;
    }

    public String getOverrideSMSList() {
        return overrideSMSList;
    }

    public String getPrioritizedCodecs() {
        return prioritizedCodecs;
    }

    public String getAudioConfiguration() {
        return audioConfiguration;
    }

    public String getClientConfigurationVersion() {
        return clientConfigurationVersion;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "resources=" + resources +
                ", services=" + services +
                ", nmr=" + nmr +
                ", attributes=" + attributes +
                ", voipPolicyRules=" + voipPolicyRules +
                ", overrideVoipList=" + overrideVoipList +
                ", overrideMobileList=" + overrideMobileList +
                ", overrideSMSList=" + overrideSMSList +
                ", prioritizedCodecs=" + prioritizedCodecs +
                ", audioConfiguration=" + audioConfiguration +
                ", clientConfigurationVersion=" + clientConfigurationVersion +
                "}";
    }
}
