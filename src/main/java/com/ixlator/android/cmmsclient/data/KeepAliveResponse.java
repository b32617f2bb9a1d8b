/*
 * Holds a request id, two update flags and a download link, each read-only through a getter and
 * printed by toString.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class KeepAliveResponse implements Serializable {

    private String requestId;
    /**
     * These are primitive booleans, so a flag that was never filled reads as false, meaning no
     * update, rather than null.
     */
    private boolean criticalUpdate;
    private boolean versionUpdateAvailable;
    private String downloadLink;

    public String getRequestId() {
        return requestId;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public boolean isVersionUpdateAvailable() {
        return versionUpdateAvailable;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    @Override
    public String toString() {
        return "KeepAliveResponse{" +
                "requestId=" + requestId +
                ", criticalUpdate=" + criticalUpdate +
                ", versionUpdateAvailable=" + versionUpdateAvailable +
                ", downloadLink=" + downloadLink +
                "}";
    }
}
