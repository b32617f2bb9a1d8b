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
        try {
            r = new Gson().fromJson(json.toString(), LoginResponse.class);
        } catch (RuntimeException e) {
            throw new JSONException(e.getMessage());
        }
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

    public void setResources(List<ResourceAllocation> resources) {
        this.resources = resources;
    }

    public List<ServiceDefinition> getServices() {
        return services;
    }

    public void setServices(List<ServiceDefinition> services) {
        this.services = services;
    }

    public String getNmr() {
        return nmr;
    }

    public void setNmr(String nmr) {
        this.nmr = nmr;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getVoipPolicyRules() {
        return voipPolicyRules;
    }

    public void setVoipPolicyRules(String voipPolicyRules) {
        this.voipPolicyRules = voipPolicyRules;
    }

    public String getOverrideVoipList() {
        return overrideVoipList;
    }

    public void setOverrideVoipList(String overrideVoipList) {
        this.overrideVoipList = overrideVoipList;
    }

    public String getOverrideMobileList() {
        return overrideMobileList;
    }

    public void setOverrideMobileList(String overrideMobileList) {
        this.overrideMobileList = overrideMobileList;
    }

    public String getOverrideSMSList() {
        return overrideSMSList;
    }

    public void setOverrideSMSList(String overrideSMSList) {
        this.overrideSMSList = overrideSMSList;
    }

    public String getPrioritizedCodecs() {
        return prioritizedCodecs;
    }

    public void setPrioritizedCodecs(String prioritizedCodecs) {
        this.prioritizedCodecs = prioritizedCodecs;
    }

    public String getAudioConfiguration() {
        return audioConfiguration;
    }

    public void setAudioConfiguration(String audioConfiguration) {
        this.audioConfiguration = audioConfiguration;
    }

    public String getClientConfigurationVersion() {
        return clientConfigurationVersion;
    }

    public void setClientConfigurationVersion(String clientConfigurationVersion) {
        this.clientConfigurationVersion = clientConfigurationVersion;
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
