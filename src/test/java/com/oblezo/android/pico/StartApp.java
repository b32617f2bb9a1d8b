package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.manager.HessianTestRunner;
import com.oblezo.ws.standin.CmsHessianServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

/**
 * Starts the app under Robolectric from its manifest (PhApp, then the launcher activity), with the stand-ins of the
 * servers where its settings point, and follows the screens it opens, printing each activity and the texts on its
 * screen (and on a dialog that shows). Not a test of its own (surefire does not pick it up);
 * run it with: mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstart.loggedIn=true to start as after a saved login).
 */
@RunWith(HessianTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the stand-ins where the app's settings point: the CMMS (R.array.cmms_urls), the CMS and its token service
        // (R.string.cms, R.string.token_service: one port)
        Context app = RuntimeEnvironment.getApplication();
        CmmsServer cmms = new CmmsServer();
        for (String url : app.getResources().getStringArray(R.array.cmms_urls)) {
            cmms.listen(URI.create(url).getPort());
        }
        CmsHessianServer cms = new CmsHessianServer();
        cms.start(URI.create(app.getString(R.string.cms)).getPort());
        try {
            if (Boolean.getBoolean("start.loggedIn")) {
                // what an earlier signup on this device left: the account at the CMMS, its login result
                BaseCmmsLoginActivity.initCMMS();
                CmmsApi.validateMobileNumber("972501234567", null, "IL", "en", false, "SMS", null, null, null);
                CmmsApi.signup(cmms.pinFor("972501234567"));
                new OfflineMode(null).saveClrw(CMMSClrwParser.parse(CmmsApi.login()));
                Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
                LoginScreens.savedLoginOnThisDevice();
            }
            follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        } finally {
            cmms.stopAll();
            cms.stop();
        }
    }

    private static void follow(Activity activity) throws Exception {
        for (int screens = 0; screens < 10; screens++) {
            // the screen's background steps answer first
            LoginScreens.idle(3);
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("activity: " + activity.getClass().getName());
            System.out.println("texts:" + texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                StringBuilder dialogTexts = new StringBuilder();
                collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
                System.out.println("dialog:" + dialogTexts);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("next screen, not in the build yet: " + name + " " + next.getExtras());
                return;
            }
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
