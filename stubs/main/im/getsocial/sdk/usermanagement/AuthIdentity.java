/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.usermanagement;

/** A sign-in identity: the provider, the user's id there and its access token. */
public class AuthIdentity {
    final String provider;
    final String userId;
    final String accessToken;

    private AuthIdentity(String provider, String userId, String accessToken) {
        this.provider = provider;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public static AuthIdentity createCustomIdentity(String provider, String userId, String accessToken) {
        return new AuthIdentity(provider, userId, accessToken);
    }
}
