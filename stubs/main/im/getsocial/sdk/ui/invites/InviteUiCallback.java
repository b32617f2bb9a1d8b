/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.ui.invites;

public interface InviteUiCallback {
    void onComplete(String channelId);

    void onCancel(String channelId);

    void onError(String channelId, Throwable error);
}
