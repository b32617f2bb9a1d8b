/*
 * Bundles what a login returns: resource allocations, service definitions, a balance, an attribute
 * map and several configuration strings. The constructor takes all eleven values in declaration
 * order and keeps the references. Getters hand back those same collections, and toString nests the
 * toString of every element.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CmmsApiLoginResponse implements Serializable {

    /**
     * Any number of allocations, none included; their order is kept as given.
     */
    private List<CmmsApiResourceAllocation> resources;
    private List<CmmsApiServiceDefinition> services;
    private String nmr;
    /**
     * A nested CmmsApiBalanceInformation; its toString is embedded in this one's.
     */
    private CmmsApiBalanceInformation balanceInformation;
    /**
     * Key/value pairs with no fixed keys; a lookup of an absent key returns null from the Map.
     */
    private Map<String, String> attributes;
    /**
     * The policy rules and the three override lists are plain strings; this class does not parse
     * or check them.
     */
    private String voipPolicyRules;
    private String overrideVoipList;
    private String overrideMobileList;
    private String overrideSMSList;
    /**
     * Also kept as opaque strings; nothing here reads their contents.
     */
    private String prioritizedCodecs;
    private String audioConfiguration;

    /**
     * Seven Strings in a row mean that swapping two of them compiles silently; keep calls in
     * declaration order.
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources, List<CmmsApiServiceDefinition> services, String nmr, CmmsApiBalanceInformation balanceInformation, Map<String, String> attributes, String voipPolicyRules, String overrideVoipList, String overrideMobileList, String overrideSMSList, String prioritizedCodecs, String audioConfiguration) {
        this.resources = resources;
        this.services = services;
        this.nmr = nmr;
        this.balanceInformation = balanceInformation;
        this.attributes = attributes;
        this.voipPolicyRules = voipPolicyRules;
        this.overrideVoipList = overrideVoipList;
        this.overrideMobileList = overrideMobileList;
        this.overrideSMSList = overrideSMSList;
        this.prioritizedCodecs = prioritizedCodecs;
        this.audioConfiguration = audioConfiguration;
    }

    public List<CmmsApiResourceAllocation> getResources() {
        return resources;
    }

    public List<CmmsApiServiceDefinition> getServices() {
        return services;
    }

    public String getNmr() {
        return nmr;
    }

    public CmmsApiBalanceInformation getBalanceInformation() {
        return balanceInformation;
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

    @Override
    public String toString() {
        return "CmmsApiLoginResponse{" +
                "resources=" + resources +
                ", services=" + services +
                ", nmr=" + nmr +
                ", balanceInformation=" + balanceInformation +
                ", attributes=" + attributes +
                ", voipPolicyRules=" + voipPolicyRules +
                ", overrideVoipList=" + overrideVoipList +
                ", overrideMobileList=" + overrideMobileList +
                ", overrideSMSList=" + overrideSMSList +
                ", prioritizedCodecs=" + prioritizedCodecs +
                ", audioConfiguration=" + audioConfiguration +
                "}";
    }
}
