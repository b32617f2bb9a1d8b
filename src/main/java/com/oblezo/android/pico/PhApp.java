package com.oblezo.android.pico;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.telephony.TelephonyManager;

import com.google.firebase.FirebaseApp;
import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.c2dm.MissedCallsIntentService;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionWrapper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The application: sets up the globals the rest of the app reads (the context holder, the permission checks, the
 * foreground tracker) and keeps the app-wide state: whether the phone engine was initialised after login, the
 * screen on top, and the state of a call handed over from the phone's own dialer.
 */
public class PhApp extends Application {

    /** True once the phone engine was set up after a login. */
    public static boolean appInit = false;

    public static boolean addCurrentCallToDB = true;

    /** Set when a call was handed over from the phone's own dialer; natvieCallPhoneNumber is its number. */
    public static boolean isFromNativeCaller = false;
    public static String natvieCallPhoneNumber;

    /** Set once the user acknowledged the mobile-data notice. */
    public static boolean show3Gmessage = false;

    private static ConnectivityManager.NetworkCallback networkCallback;
    private static Activity currentActivity;
    private static Activity previousActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidAdapter.init(getApplicationContext(), true);
        PermissionWrapper.getInstance().init(this);
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
        // the start-up work of every process: keep-alive alarm, a pending restart, recovery of a crashed session
        SipPhoneService.enqueueWork();
        // the default FirebaseApp from the resources' options (res/values/firebase.xml), before FCM is used
        FirebaseApp.initializeApp(this);
        FCMWrapper.getInstance().init();
        // the registration state shown in the status bar follows the SIP stack's
        CallBackHandler.registerLoginStateChangedCallback(
                () -> NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered()));
        // MissedCalls' broadcast of the calls synced from the server, handed to the call log's service
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MissedCallsIntentService.enqueueWork(context, intent);
            }
        }, new IntentFilter("com.ixlator.android.cmpns.action.MISSED_CALL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        installSounds();
    }

    /** The app's sounds (res/raw) into its files directory, where RingManager plays them from by name. */
    private void installSounds() {
        for (int sound : new int[] { R.raw.ringback, R.raw.wait_call, R.raw.toot_toot, R.raw.poor_call_quality }) {
            File file = getFileStreamPath(getResources().getResourceEntryName(sound) + ".wav");
            if (file.exists())
                continue;
            try (InputStream in = getResources().openRawResource(sound); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; )
                    out.write(buf, 0, n);
            } catch (IOException e) {
                Log.e("PhApp", "sound not installed: " + file, e);
            }
        }
    }

    public static void setCurrentActivity(Activity activity) {
        if (activity != currentActivity) {
            previousActivity = currentActivity;
            currentActivity = activity;
        }
    }

    /** @return the screen last set as current, or null */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** @return the screen that was current before it, or null */
    public static Activity getPreviousActivity() {
        return previousActivity;
    }

    /** @return true when the device has a mobile network and a ready SIM for calls outside the app */
    public static boolean isGSMServiceAvailable() {
        TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Starts the phone engine (voice engine, SIP stack on the current network) and applies the login's SIP
     * settings to it (LoginManager.initClrwSettings: account, REGISTER); then arms the re-register watchdog and
     * hands each network change on to ConnectivityService.
     */
    public static synchronized void init() {
        Context context = AndroidAdapter.getContext();
        MVPhoneCommands.start(context);
        reinitNetwork(context);
        LoginManager.initClrwSettings();
        CSUtils.initCS(context);
        // the phone's contacts into the app's tables; a first sync starts the chat engine at its end, else it starts after
        new Thread(() -> {
            boolean firstSync = Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG);
            try {
                SyncContactManager.getInstance().syncContacts();
            } finally {
                if (!firstSync)
                    XMPPAdapter.startXMPP();
            }
        }, "contact sync").start();
        appInit = true;
        SIPAlarmReceiver.start();
        // each change of the network in use goes to ConnectivityService: re-bind, register again
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null)
            cm.unregisterNetworkCallback(networkCallback);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ConnectivityService.enqueueWork(AndroidAdapter.getContext(), new Intent());
            }

            @Override
            public void onLost(Network network) {
                ConnectivityService.enqueueWork(AndroidAdapter.getContext(), new Intent());
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    /** init() also when the engine was up already (a pushed call in a process just started) */
    public static void forcedInit() {
        appInit = false;
        init();
    }

    /**
     * Binds the SIP stack to the network now in use (Wi-Fi first), or takes it down without one.
     */
    public static void reinitNetwork(Context context) {
        List<NetConfig> configs = NetConfig.get(false);
        if (configs.isEmpty()) {
            MVPhoneCommands.setNet(null, null, null, null);
            return;
        }
        NetConfig c = configs.get(0);
        MVPhoneCommands.setNet(c.getType(), c.getLocalIP(), c.getDNS1(), c.getDNS2());
    }

    /**
     * Restarts the phone engine after its accounts were cleared: the SIP stack bound again and the
     * account registered when one is set.
     */
    public static void reinitPhoneThread(Context context) {
        MVPhoneCommands.start(context);
        reinitNetwork(context);
        if (MVPhoneCommands.isAccountSet())
            MVPhoneCommands.login();
    }
}
