/*
 * STAND-IN for the GetSocial SDK (not served; a sign-in and social service, not rebuilt): only the
 * members the app calls, working in the app's process.
 */
package im.getsocial.sdk.ui;

import android.content.Context;

import im.getsocial.sdk.ui.invites.InviteUiCallback;

import java.io.IOException;
import java.io.InputStream;

/** The SDK's screens; the stand-in has none to show. */
public class GetSocialUi {

    /** True when the UI configuration asset is there. */
    public static boolean loadConfiguration(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static InvitesViewBuilder createInvitesView() {
        return new InvitesViewBuilder();
    }

    public static class InvitesViewBuilder {

        public InvitesViewBuilder setInviteCallback(InviteUiCallback callback) {
            return this;
        }

        /** Nothing is shown: the invite channels are the SDK's own screens. */
        public boolean show() {
            return false;
        }
    }
}
