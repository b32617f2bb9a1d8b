/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.usermanagement;

import java.util.HashMap;
import java.util.Map;

/** A user of the service: its id, name and sign-in identities (provider to user id). */
public class PublicUser {
    final String id;
    String displayName;
    final Map<String, String> authIdentities = new HashMap<String, String>();

    PublicUser(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, String> getAuthIdentities() {
        return new HashMap<String, String>(authIdentities);
    }
}
