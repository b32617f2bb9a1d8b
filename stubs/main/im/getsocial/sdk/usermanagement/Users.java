/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.usermanagement;

import im.getsocial.sdk.CompletionCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The service's users, kept in the app's process; one of them is the app's current user. */
public class Users {
    private static final Map<String, PublicUser> users = new HashMap<String, PublicUser>();
    private static PublicUser current = newUser();

    private static PublicUser newUser() {
        PublicUser user = new PublicUser(UUID.randomUUID().toString());
        users.put(user.id, user);
        return user;
    }

    private static PublicUser holder(AuthIdentity identity) {
        for (PublicUser user : users.values()) {
            if (identity.userId.equals(user.authIdentities.get(identity.provider))) {
                return user;
            }
        }
        return null;
    }

    public static synchronized PublicUser current() {
        return current;
    }

    public static synchronized PublicUser byId(String id) {
        return users.get(id);
    }

    public static synchronized void add(AuthIdentity identity, AddAuthIdentityCallback callback) {
        PublicUser holder = holder(identity);
        if (holder != null && holder != current) {
            callback.onConflict(new ConflictUser(holder));
            return;
        }
        current.authIdentities.put(identity.provider, identity.userId);
        callback.onComplete();
    }

    public static synchronized void switchTo(AuthIdentity identity, CompletionCallback callback) {
        PublicUser holder = holder(identity);
        current = holder != null ? holder : newUser();
        current.authIdentities.put(identity.provider, identity.userId);
        callback.onSuccess();
    }
}
