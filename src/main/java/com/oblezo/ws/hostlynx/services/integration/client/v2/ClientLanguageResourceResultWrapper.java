/*
 * Reports the outcome of a resource request as a serializable bean: a success flag, a
 * LanguageResourceFailureReason, a language code and a version string.
 * NumberManipulationResourceResultWrapper reuses it unchanged.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class ClientLanguageResourceResultWrapper implements Serializable {

    /**
     * Nothing here ties operationResult to failureReason, so a reader should check both fields
     * rather than trust one alone.
     */
    private boolean operationResult;
    private LanguageResourceFailureReason failureReason;
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * The getter and setter keep the field's spelling languageVerion, so bean tools see the
     * property under that name.
     */
    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }

    @Override
    public String toString() {
        return "ClientLanguageResourceResultWrapper{" +
                "operationResult=" + operationResult +
                ", failureReason=" + failureReason +
                ", languageCode=" + languageCode +
                ", languageVerion=" + languageVerion +
                "}";
    }
}
