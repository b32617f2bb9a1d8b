package com.oblezo.android.pico.login;

import com.oblezo.android.notification.NotificationUtils;

/**
 * A newer version of the app that the server announced at login or keep-alive: its download link, and the
 * notification that offers it.
 */
public class UpdateManager {
    private static final UpdateManager instance = new UpdateManager();
    private String updateVersionLink;

    public static UpdateManager getInstance() {
        return instance;
    }

    public void setUpdateVersionLink(String updateVersionLink) {
        this.updateVersionLink = updateVersionLink;
    }

    public String getUpdateVersionLink() {
        return updateVersionLink;
    }

    /**
     * Offers the update in the status bar (a critical one as well: the login screens also ask for it).
     */
    public void newUpdateAvailable(String versionMsg, boolean critical) {
        if (updateVersionLink != null) {
            NotificationUtils.getInstance().addNotificationUpdate(versionMsg, updateVersionLink);
        }
    }
}
