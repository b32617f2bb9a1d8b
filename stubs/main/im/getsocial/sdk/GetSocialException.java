/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk;

public class GetSocialException extends Exception {
    public GetSocialException(String message) {
        super(message);
    }
}
