/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.invites;

import java.util.Map;

/** The parameters of the invite link that opened the app. */
public class ReferralData {
    private final Map<String, String> linkParams;

    public ReferralData(Map<String, String> linkParams) {
        this.linkParams = linkParams;
    }

    public Map<String, String> getLinkParams() {
        return linkParams;
    }
}
