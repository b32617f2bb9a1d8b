/*
 * Each queued job runs one ordered pass on the JobIntentService worker thread. First it acts on a
 * pending restart request, then it clears both restart flags. Next, if the stored login state is
 * CRUSHED, it rebuilds app and login state. Last it calls SIPAlarmReceiver.start(), which depends
 * on the state set just before.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import androidx.core.app.JobIntentService;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * Background start-up work: completes a pending restart, recovers from the CRUSHED state and
 * arms the keep-alive alarm.
 */
public class SipPhoneService extends JobIntentService {
    static final String TAG = "SipPhoneService";

    static final int JOB_ID = 1100;

    /**
     * Set by the first job handled and never cleared in this class.
     */
    public static boolean sipPhoneStarted;

    /**
     * onHandleWork never reads the intent, so an empty explicit intent is enough here.
     */
    public static void enqueueWork() {
        enqueueWork(AndroidAdapter.getContext(), SipPhoneService.class, JOB_ID, new Intent(AndroidAdapter.getContext(),
                SipPhoneService.class));
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SipPhoneService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Log.d(TAG, "service started, pid=" + android.os.Process.myPid());
        sipPhoneStarted = true;

        // Lifts every StrictMode check for this worker thread before the login and initialisation
        // calls below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (Prefs.getRestartMode()) {
            // A silent restart logs in again without showing any screen: the Peerless branding
            // uses its handler with the device IMEI, and every other branding uses the Paltel
            // handler. Otherwise the splash activity is opened in a new task, which is needed when
            // starting an activity from a service.
            if (Prefs2.getBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN)) {
                Log.d(TAG, "silent restart");
                BaseCmmsLoginActivity.initCMMS();

                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
                    Log.d(TAG, "peerless reloadConfiguration");
                    PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(AndroidAdapter.getContext()));
                } else {
                    Log.d(TAG, "generic reloadConfiguration");
                    PaltelLoginHandler.getInstance().runSilentLogin();
                }
            } else {
                Log.d(TAG, "normal restart");
                Intent i = new Intent(AndroidAdapter.getContext(), SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
        // Both flags are cleared even when no restart was pending, so a restart request is acted
        // on at most once.
        Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, false);
        Prefs.setRestartMode(false);
        // recover if the app was left in the crashed state
        switch (LoginManager.getAppState()) {

            case CRUSHED:
                Log.d(TAG, "start crash state");
                NotificationUtils.getInstance().setRegisterState(false);
                // Once ACTIVE is stored, a later job no longer matches CRUSHED and will not repeat
                // this recovery.
                LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
                startAppAfterCrash();
                Log.d(TAG, "end crash state");
                break;
            default:
                break;
        }
        // setAlarm schedules nothing unless the app state is ACTIVE, which crash recovery above sets
        SIPAlarmReceiver.start();
    }

    /**
     * Call this to start app after crash
     */
    private void startAppAfterCrash() {

        // loginMethod is SILENT_LOGIN only while the initialisation calls run, and is then set to
        // PICO_LOGIN. Any code reading it during those calls sees a silent login.
        LoginManager.performGetToken();
        LoginManager.loginMethod = LoginClassification.LoginMethod.SILENT_LOGIN;
        // the CMMS client with the saved account, as on the launcher's saved-login start
        BaseCmmsLoginActivity.initCMMS();
        PhApp.init();
        MVPhoneCommands.loginStateChanged(0, 0);
        PhApp.appInit = true;
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        // Brings the notification's registration state back in line with real SIP registration,
        // since it was set to false before recovery began.
        NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
    }
}
