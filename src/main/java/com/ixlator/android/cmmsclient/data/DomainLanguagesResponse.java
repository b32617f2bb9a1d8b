/*
 * Holds two views of a domain's languages: a list of plain strings and a list of string-to-string
 * maps, both returned as stored.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DomainLanguagesResponse implements Serializable {

    private List<String> domainLanguages;
    /**
     * Each entry is a string-keyed map; the code fixes no set of keys, so readers must look
     * entries up by name and handle misses.
     */
    private List<Map<String, String>> domainLanguageEntities;

    public List<String> getDomainLanguages() {
        return domainLanguages;
    }

    public List<Map<String, String>> getDomainLanguageEntities() {
        return domainLanguageEntities;
    }

    @Override
    public String toString() {
        return "DomainLanguagesResponse{" +
                "domainLanguages=" + domainLanguages +
                ", domainLanguageEntities=" + domainLanguageEntities +
                "}";
    }
}
