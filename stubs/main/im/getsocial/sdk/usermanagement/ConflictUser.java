/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.usermanagement;

/** The other user that already holds an identity being added. */
public class ConflictUser extends PublicUser {
    ConflictUser(PublicUser user) {
        super(user.id);
        displayName = user.displayName;
        authIdentities.putAll(user.authIdentities);
    }
}
