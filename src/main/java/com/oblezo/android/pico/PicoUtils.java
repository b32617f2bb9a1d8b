package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.Log;

/**
 * Helpers shared by the app: configuration flags from the resources, the device id, restart, dialogs and small
 * view and system helpers.
 */
public class PicoUtils {
    private static final String TAG = "PicoUtils";

    /** Text in server strings replaced by the app's name and version. */
    private static final String APP_NAME_PHRASE = "%APP_NAME%";
    private static final String APP_VERSION_PHRASE = "%APP_VERSION%";

    /** @return true when the flag resource holds "1" (or "true") */
    public static boolean getStringBoolean(int resId) {
        String value = AndroidAdapter.getContext().getString(resId).trim();
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static boolean isStandAlone() {
        return getStringBoolean(R.string.stand_alone_enable);
    }

    /**
     * The device's unique id: the IMEI where the app may read it (before Android 10, with READ_PHONE_STATE), else
     * the secure Android id.
     */
    public static String getIMEI(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && android.os.Build.VERSION.SDK_INT < 29
                    && context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                id = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getIMEI", e);
        }
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /** The screen that places an outgoing call to its "phone_number" extra. */
    static final String CALLING_SCREEN = "com.oblezo.android.pico.CallingActivity";

    /** Places a call to the number through the calling screen. */
    public static void startCalling(Activity activity, String number) {
        startCalling(activity, number, null, false, false, false);
    }

    /**
     * Places a call through the calling screen: displayName (when given) is shown instead of the number, newTask
     * starts it in a task of its own, finishCaller closes the screen that placed the call, video asks for a video
     * call.
     */
    public static void startCalling(Activity activity, String number, String displayName, boolean newTask,
                                    boolean finishCaller, boolean video) {
        // an emergency number: over VoIP with the caller's location when the server allows it, else the phone's dialer
        if (PhoneNumberUtils.isEmergencyNumber(number) && !EmergencyVoipManager.getInstance().makeEmergencySipCall(number)) {
            dialGsmNumber(activity, number);
            return;
        }
        Intent intent = new Intent().setClassName(activity, CALLING_SCREEN);
        // the number is dialed as the server's number manipulation rules (loaded at login) rewrite it
        NumberManipulationManager.getInstance().init();
        intent.putExtra("phone_number", NumberManipulationManager.getInstance().manipulate(number));
        intent.putExtra("display_name", displayName);
        intent.putExtra("video", video);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }

    public static void restartApplication() {
        restartApplication(false, false);
    }

    /**
     * Restarts the app: marks the restart (with or without a silent login, which the start-up service reads) and
     * starts the launcher screen in a new process.
     */
    public static void restartApplication(boolean withSilentLogin, boolean secondRestartWithSilentLogin) {
        Log.d(TAG, "restartApplication silent=" + withSilentLogin + " second=" + secondRestartWithSilentLogin);
        Prefs.setRestartMode(true);
        Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, withSilentLogin);
        Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, secondRestartWithSilentLogin);
        Context context = AndroidAdapter.getContext();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String replaceKeyPhrasesWithAppInfo(String text) {
        if (text == null) {
            return null;
        }
        Context context = AndroidAdapter.getContext();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "replaceKeyPhrasesWithAppInfo", e);
        }
        return text.replace(APP_NAME_PHRASE, context.getString(R.string.desktop_name)).replace(APP_VERSION_PHRASE, version);
    }

    public static String getMenifestPackageName() {
        return AndroidAdapter.getContext().getPackageName();
    }

    public static String getAppMarketURL() {
        return "market://details?id=" + getMenifestPackageName();
    }

    /** @return true when mobile data is switched on */
    @SuppressWarnings("deprecation")
    public static boolean isDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && android.os.Build.VERSION.SDK_INT >= 26) {
            try {
                return tm.isDataEnabled();
            } catch (SecurityException e) {
                Log.e(TAG, "isDataEnabled", e);
            }
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable();
    }

    public static void playNitificationSound() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(AndroidAdapter.getContext(), uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** Opens the phone's own dialer calling the number over the mobile network. */
    public static void dialGsmNumber(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void copyToClipBoard(String text) {
        ClipboardManager cm = (ClipboardManager) AndroidAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Shows the text, cut to maxLength characters with "..." when longer. */
    public static void fitTextView(TextView textView, String text, int maxLength) {
        if (text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength) + "...";
        }
        textView.setText(text);
    }

    /** @return the package name of the home screen app, or null */
    public static String getLuncherType(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String launcher = info != null && info.activityInfo != null ? info.activityInfo.packageName : null;
        Log.d(TAG, "launcher: " + launcher);
        return launcher;
    }

    /** @return true when no app on the device handles the image crop action, so a crop returns only its data */
    public static boolean hasCropBug(Activity activity) {
        Intent intent = new Intent("com.android.camera.action.CROP").setType("image/*");
        return activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * An alert with up to three buttons; a button whose label is empty or null is left out.
     */
    public static Dialog createAlertDialog(Context context, String title, String message,
            OnClickListener listener1, String button1, OnClickListener listener2, String button2,
            OnClickListener listener3, String button3, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(icon);
        if (button1 != null && button1.length() > 0) {
            builder.setPositiveButton(button1, listener1);
        }
        if (button2 != null && button2.length() > 0) {
            builder.setNegativeButton(button2, listener2);
        }
        if (button3 != null && button3.length() > 0) {
            builder.setNeutralButton(button3, listener3);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The photo of the phone contact with the number, for a notification; the default picture when there is none.
     */
    public static Bitmap getContactImageBitmapFromPhoneNumber(String number, int defaultRes) {
        byte[] photo = new PhotoLoaderPhoneNumber().loadPhoto(number);
        Bitmap bitmap = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), defaultRes);
    }

    /**
     * The photo of a chat contact: the user part of its jid is its phone number.
     */
    public static Bitmap getContactImageBitmapFromJID(String jid, int defaultRes) {
        return getContactImageBitmapFromPhoneNumber(jid == null ? null : jid.split("@")[0], defaultRes);
    }
}
