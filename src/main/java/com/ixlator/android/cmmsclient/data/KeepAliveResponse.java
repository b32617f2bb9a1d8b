package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class KeepAliveResponse implements Serializable {

    private String requestId;
    private boolean criticalUpdate;
    private boolean versionUpdateAvailable;
    private String downloadLink;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public boolean isVersionUpdateAvailable() {
        return versionUpdateAvailable;
    }

    public void setVersionUpdateAvailable(boolean versionUpdateAvailable) {
        this.versionUpdateAvailable = versionUpdateAvailable;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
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
