/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk;

import im.getsocial.sdk.invites.FetchReferralDataCallback;
import im.getsocial.sdk.usermanagement.AddAuthIdentityCallback;
import im.getsocial.sdk.usermanagement.AuthIdentity;
import im.getsocial.sdk.usermanagement.PublicUser;
import im.getsocial.sdk.usermanagement.Users;

/**
 * The service's entry: it is ready at once; the current user is anonymous until a sign-in
 * identity is added to it; the app was not opened from an invite link.
 */
public class GetSocial {

    public static boolean isInitialized() {
        return true;
    }

    public static void whenInitialized(Runnable action) {
        action.run();
    }

    public static void getReferralData(FetchReferralDataCallback callback) {
        callback.onSuccess(null);
    }

    public static void getUserById(String id, Callback<PublicUser> callback) {
        PublicUser user = Users.byId(id);
        if (user == null) {
            callback.onFailure(new GetSocialException("no user " + id));
        } else {
            callback.onSuccess(user);
        }
    }

    public static class User {

        public static boolean isAnonymous() {
            return Users.current().getAuthIdentities().isEmpty();
        }

        public static String getId() {
            return Users.current().getId();
        }

        public static void addAuthIdentity(AuthIdentity identity, AddAuthIdentityCallback callback) {
            Users.add(identity, callback);
        }

        public static void switchUser(AuthIdentity identity, CompletionCallback callback) {
            Users.switchTo(identity, callback);
        }
    }
}
