/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk;

public interface CompletionCallback {
    void onSuccess();

    void onFailure(GetSocialException exception);
}
