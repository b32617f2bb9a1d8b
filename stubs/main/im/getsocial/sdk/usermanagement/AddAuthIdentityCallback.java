/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.usermanagement;

import im.getsocial.sdk.GetSocialException;

public interface AddAuthIdentityCallback {
    void onComplete();

    void onFailure(GetSocialException exception);

    void onConflict(ConflictUser conflictUser);
}
