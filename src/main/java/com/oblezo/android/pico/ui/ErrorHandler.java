/*
 * Builds and shows the app's alert dialogs for login and connection failures, network-policy
 * mismatches, the app-disabled state, and one-off prompts. Each method creates its own button
 * listeners and passes them to GUIUtils.createAlertDialog or PicoUtils.createAlertDialog. Several
 * prompts store the user's answer in Prefs or Prefs2, mostly keyed by customer id, and their check
 * methods read it back to decide whether to show the dialog again. The two mobile-data prompts
 * share the static PhApp.show3Gmessage flag. Callers can pass ExecuteFunction callbacks, which run
 * after a button has closed the dialog.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephonePopupActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginHandler;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginHandler;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

public class ErrorHandler {
    protected static final String TAG = "ErrorHandler";

    /**
     * Callback that runs after a dialog button closes its dialog.
     */
    public interface ExecuteFunction {
        public void execute();
    }

    /**
     * Handle error dialog in login screen in case no connection could be made to the
     * backend. Such error message shows dialog with "Retry" button to give a one more chance.
     *
     * @param activity - current activity
     */
    public static void handleFirstLoginConnectionError(final Activity activity) {
        DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                boolean missingUserParams = (Prefs.getDomain() == null)  ? true : false;

                // Retry only while no domain is stored yet
                if (missingUserParams) {
                    // Only the two login activity types start a new token request. For any other
                    // activity, Retry just closes the dialog.
                    if (activity instanceof GenericLoginActivity) {
                        // A failure to show the progress dialog is printed and ignored, so the
                        // token request below still runs.
                        try {
                            ((GenericLoginActivity)activity).showProgressDialog();
                        } catch (Exception e) {e.printStackTrace();}

                        LoginHandler.getInstance().runGetToken();

                    } else if (activity instanceof GVTLoginActivity) {
                        try {
                            ((GVTLoginActivity)activity).showProgressDialog();
                        } catch (Exception e) {e.printStackTrace();}

                        GVTLoginHandler.getInstance().runGetToken();
                    }
                }
            }
        };

        String title = activity.getString(R.string.first_login_connection_error_title);
        String message = activity.getString(R.string.first_login_connection_error_message);

        // Null is passed for the first button's listener and label, so Retry is the only button
        // supplied.
        GUIUtils.createAlertDialog(activity, title, message, null, null, retry, activity.getString(R.string.upc_retry),
                android.R.drawable.ic_dialog_alert);

    }

    /**
     * The help button closes the dialog and opens the embedded browser on the
     * HELP_CONNECTION_ERROR page. The other button only closes the dialog.
     */
    public static void handleConnectionError(final Context context) {
        DialogInterface.OnClickListener cancelBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        DialogInterface.OnClickListener helpBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }

                Intent intent = new Intent(context, UPCEmbeddedBrowserActivity.class);
                // The extra carries the enum constant's toString value under the key
                // "Embedded-Type".
                intent.putExtra("Embedded-Type",
                        UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
                context.startActivity(intent);
            }
        };

        String title = context.getString(R.string.connection_error_title);
        String msg = context.getString(R.string.connection_error_message);
        GUIUtils.createAlertDialog(context, title, msg, helpBtn, context.getString(R.string.upc_login_help), cancelBtn,
                context.getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Returns the created dialog to the caller. OK closes it and then runs executeFunction if one
     * was given. Help opens the HELP_SIPALG_ERROR page and does not run the callback.
     */
    public static Dialog handleCallConnectionError(final Context context, final ExecuteFunction executeFunction) {
        DialogInterface.OnClickListener okBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if(executeFunction != null) executeFunction.execute();
            }
        };

        DialogInterface.OnClickListener helpBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null)
                    dialog.cancel();

                Intent intent = new Intent(context, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
                context.startActivity(intent);
            }
        };

        String title = context.getString(R.string.sipalg_connection_error_title);
        String msg = context.getString(R.string.sipalg_connection_error_message);
        Dialog alertDialog = GUIUtils.createAlertDialog(context, title, msg,
                helpBtn, context.getString(R.string.upc_login_help), okBtn, context.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
        return alertDialog;
    }

    /**
     * Same as handleCallConnectionError, except that the help button also runs executeFunctionHelp
     * after starting the browser.
     */
    public static Dialog handleCallConnectionErrorCallingScreen(final Context context, final ExecuteFunction executeFunction, final ExecuteFunction executeFunctionHelp) {
        DialogInterface.OnClickListener okBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if(executeFunction != null) executeFunction.execute();
            }
        };

        DialogInterface.OnClickListener helpBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null)
                    dialog.cancel();

                Intent intent = new Intent(context, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
                context.startActivity(intent);

                if(executeFunctionHelp != null) executeFunctionHelp.execute();
            }
        };

        String title = context.getString(R.string.sipalg_connection_error_title);
        String msg = context.getString(R.string.sipalg_connection_error_message);
        Dialog alertDialog = GUIUtils.createAlertDialog(context, title, msg,
                helpBtn, context.getString(R.string.upc_login_help), okBtn, context.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
        return alertDialog;
    }

    /**
     * Shows a no Internet dialog matching the current connection policy state.
     *
     * @param activity - current activity
     * @return false if the connection state is compatible with the policy and no dialog is shown, true otherwise.
     */
    public static boolean handleNoInternetError(final Activity activity)
    {
        // Passes a null callback, so OK only closes the dialog.
        return handleNoInternetError(activity, null);
    }

    public static boolean handleNoInternetError(final Activity activity, final ExecuteFunction executeFunction)
    {
        DialogInterface.OnClickListener okBtn = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                if(executeFunction != null) executeFunction.execute();
            }
        };

        DialogInterface.OnClickListener settingsBtn = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // The resource flag picks the target: the separate network settings activity, or
                // the SETTINGS tab of the start screen.
                if (PicoUtils.getStringBoolean(R.string.enable_settings_option_network_settings)) {
                    activity.startActivity(new Intent(activity, NetworkSettingsActivity.class));
                } else {
                    PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
                }
            }
        };

        // These stay null unless a case fills them in. Only the cases that want a Settings button
        // set secondaryBtn and settingsButtonTxt.
        String title = null;
        String msg = null;
        String okButtonTxt = activity.getString(R.string.ok_button);
        String settingsButtonTxt = null;
        DialogInterface.OnClickListener secondaryBtn = null;

        // On the login screen no policy case adds a Settings button; login-specific titles and
        // messages are used instead.
        boolean isLoginScreen = activity instanceof UPCLoginActivity;

        switch (ConnectionManager.getConnectionPolicyState())
        {
            // These three states return false at once and show no dialog.
            case COMPETIBLE_WITH_CMS:
            case COMPETIBLE_WITH_LCP:
            case WIFI_CONN_WITH_THIRD_GENARATION_CMS:
                return false;
            case THIRD_GENARATION_CONN_WITH_WIFI_CMS:
                if (isLoginScreen){
                    title =  activity.getString(R.string.no_wifi_title_login);
                    msg =  activity.getString(R.string.no_wifi_title_message);
                }else{
                    title =  activity.getString(R.string.no_internet_title);
                    msg =  activity.getString(R.string.no_internet_message);
                }
                break;
            case THIRD_GENARATION_CONN_WITH_WIFI_LCP:
                if (isLoginScreen){
                    title = activity.getString(R.string.no_wifi_title_login);
                    msg = activity.getString(R.string.no_wifi_title_message);
                }else{
                    // Away from the login screen, the settings listener becomes the second button,
                    // with its label.
                    secondaryBtn = settingsBtn;
                    msg = activity.getString(R.string.no_internet_message_WiFi_User_Settings);
                    title =  activity.getString(R.string.no_internet_title_WiFi_User_Settings);
                    settingsButtonTxt = activity.getString(R.string.settings_button);
                }
                break;
            case WIFI_CONN_WITH_THIRD_GENARATION_LCP:
                if (isLoginScreen){
                    title = activity.getString(R.string.no_3g_title_login);
                    msg = activity.getString(R.string.no_3g_message_login);
                }else{
                    secondaryBtn = settingsBtn;
                    msg = activity.getString(R.string.no_internet_message_3G);
                    title =  activity.getString(R.string.no_internet_title_3G);
                    settingsButtonTxt = activity.getString(R.string.settings_button);
                }
                break;

            case NO_INTERNET:
                title = activity.getString(R.string.no_internet_title_general);
                msg = activity.getString(R.string.no_internet_message_general);
                break;

            // Any other state leaves the title and message null but still adds the Settings
            // button.
            default:
                secondaryBtn = settingsBtn;
                settingsButtonTxt = activity.getString(R.string.settings_button);
                break;
        }

        // Every state that did not return early reaches this point, so the method returns true
        // after showing the dialog.
        GUIUtils.createAlertDialog(activity, title, msg, okBtn, okButtonTxt, secondaryBtn,
                settingsButtonTxt, android.R.drawable.ic_dialog_alert);

        return true;
    }

    /**
     * Shows the app disabled dialog:
     * 1. SETTINGS opens the settings tab.
     * 2. OK closes the dialog.
     * */
    public static void handleAppDisabled(final Activity activity) {
        DialogInterface.OnClickListener okBtn = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener settingsBtn = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
            }
        };

        // Key phrases in both strings are replaced with app info before display.
        String title = PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_title));
        String message = PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_message));
        GUIUtils.createAlertDialog(activity, title, message, settingsBtn, activity.getString(R.string.settings_button), okBtn, activity.getString(R.string.ok_button),
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * Parameterised form of handleConnectionError. The title, message and both button labels come
     * from the given resource ids. The help button opens the browser on embeddedType, whose
     * toString is called only when help is tapped.
     */
    public static void handleAppManagementError(final Context context, final int titleResID,final int messageResID,final int helpOptionResID,final int buttonLabelResID,final UPCEmbeddedBrowserActivity.EmbeddedType embeddedType) {
        DialogInterface.OnClickListener cancelBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        DialogInterface.OnClickListener helpBtn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }

                Intent intent = new Intent(context, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type",
                        embeddedType.toString());
                context.startActivity(intent);
            }
        };

        String title = context.getString(titleResID);
        String msg = context.getString(messageResID);
        GUIUtils.createAlertDialog(context, title, msg, helpBtn, context.getString(helpOptionResID), cancelBtn,
                context.getString(buttonLabelResID), android.R.drawable.ic_dialog_alert);


    }

    /**
     * Checks if app rating message needs to be displayed,
     * and displays it if true.
     *
     * @param context - the activity context.
     */
    public static void checkAppRatingMessage(Context context)
    {
        // The stored value encodes the state. -1 means answered. 0 means no timestamp yet. A
        // positive value is the time of the first check. A negative value is minus the time "not
        // now" was chosen.
        final long lastAppRatingMessage = Prefs.getShowAppRatingMessage(Prefs.getCustomerId());
        //  -1 means the user already answered, no message required
        if (lastAppRatingMessage == -1)
        {
            return;
        }
        // zero means first time, accomodate the initial timed condition
        else if (lastAppRatingMessage == 0)
        {
            // On the first check the current time is stored and nothing is shown, so the initial
            // interval counts from this call.
            Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), new Date().getTime());
        }
        else
        {
            long response = lastAppRatingMessage;
            long intervalHours = Prefs.getAppRatingInitialMessageInterval(Prefs.getCustomerId());
            long secondslongerIntervalHours = Prefs.getAppRatingSecondaryMessageInterval(Prefs.getCustomerId());
            // -1 interval means not to show this message
            if (intervalHours == -1)
            {
                return;
            }
            // a negative time stamp means "not now" was chosen, use the secondary interval
            if (lastAppRatingMessage <= 0)
            {
                if (secondslongerIntervalHours == -1)
                {
                    return;
                }
                else
                {
                    intervalHours = secondslongerIntervalHours;
                    // Example: a stored -1,000,000 becomes 1,000,000, and the secondary interval
                    // is measured from it.
                    response = lastAppRatingMessage * -1;
                }
            }
            // Hours are converted to milliseconds. Example: a stamp of 1,000,000 with 48 hours
            // gives 1,000,000 + 172,800,000 = 173,800,000. The dialog shows once the current time
            // passes that.
            if (response + intervalHours * 60 * 60 * 1000 < new Date().getTime())
            {
                // Showing the dialog does not change the stored value. It therefore appears on
                // each later call past the threshold until one of its buttons stores a new value.
                ErrorHandler.showAppRatingMessage(context);
            }
        }
    }

    /**
     * Checks if show 3G message needs to be displayed,
     * and displays it if true.
     */
    public static void check3GWarningMessage(Context context)
    {
        // The gates run in order: the feature flag, the already-answered flag, an active network,
        // and a mobile network type. Any failure returns silently.
        if (PicoUtils.getStringBoolean(R.string.enable_3g_warning_message) == false)
        {
            return;
        }

        if (PhApp.show3Gmessage)
        {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetworkInfo() == null)
        {
            return;
        }

        if (NetworkUtils.getNetworkTypeAsInt(cm) != ConnectivityManager.TYPE_MOBILE)
        {
            return;
        }

        // At home only the not-allowed notice is shown. Elsewhere the enable prompt appears only
        // when the VoIP policy is ALLOWED and checkLocalConnectionPolicy returns false for the
        // stored policy.
        if (ConnectionManager.isInHome())
        {
            show3gNotAllowedMessage(context);
        }
        else
        {
            if (ConnectionManager.checkVoipPolicy() == ConnectionManager.VoipPolicyResult.ALLOWED && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))
            {
               showEnable3GMessage(context);
            }
        }
    }

    private static void show3gNotAllowedMessage(Context context)
    {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Setting the shared flag stops check3GWarningMessage from showing either prompt
                // while it stays true.
                PhApp.show3Gmessage = true;
                dialog.cancel();
            }
        };
        // This helper takes three listener and label pairs. The unused slots get null listeners
        // and empty labels.
        PicoUtils.createAlertDialog(context, context.getString(R.string.mobile_data_not_allowed_title), context.getString(R.string.mobile_data_not_allowed_msg), ok,
                context.getString(R.string.mobile_data_not_allowed_ok), null, "", null, "", android.R.drawable.ic_dialog_info);
    }

    private static void showEnable3GMessage(Context context)
    {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                PhApp.show3Gmessage = true;
                // Only WIFI_ONLY changes anything. It stores BOTH_NETWORKS. It then clears the
                // app-open flag and restarts the app when the login method was offline, and
                // otherwise calls MVPhoneCommands.login().
                ConnectionManager.LocalConnectionPolicy localConnPolicy = Prefs.getLocalConnectionPolicy();
                switch (localConnPolicy)
                {
                    case AUTOMATIC:
                        Log.e(TAG, "Local conn policy is atuomatic, but show 3G warning message is set, this should not happen, please check configuration!");
                        break;
                    case WIFI_ONLY:
                        //    change setting to both networks
                        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
                        if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN)
                        {
                            Prefs.setAppOpen(false);
                            PicoUtils.restartApplication();
                        }
                        else
                        {
                            MVPhoneCommands.login();
                        }
                    default:
                        break;
                }
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                PhApp.show3Gmessage = true;
                dialog.cancel();


            }
        };

        // Cancel fills the first button slot and enable the second. Both set the shared flag.
        PicoUtils.createAlertDialog(context, context.getString(R.string.enable_mobile_data_title), context.getString(R.string.enable_mobile_data_msg), cancel,
                context.getString(R.string.enable_mobile_data_cancel), ok, context.getString(R.string.enable_mobile_data_enable), null, "", android.R.drawable.ic_dialog_alert);

    }

    private static void showAppRatingMessage(final Context context)
    {
        DialogInterface.OnClickListener yesRule= new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // -1 marks the prompt as answered, so checkAppRatingMessage returns at once from
                // then on.
                Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
                dialog.cancel();
                String appURL = PicoUtils.getAppMarketURL();
                Intent appMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                context.startActivity(appMarket);
            }
        };
        DialogInterface.OnClickListener notNow = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The negated current time marks "not now". checkAppRatingMessage negates it back
                // and then applies the secondary interval.
                Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), new Date().getTime() * -1);
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener noThanks = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Declining is stored the same way as accepting, so the prompt never returns.
                Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
                dialog.cancel();
            }
        };
        PicoUtils.createAlertDialog(context, context.getString(R.string.app_rating_popup_title), context.getString(R.string.app_rating_popup_msg),
                yesRule, context.getString(R.string.app_rating_popup_yes),
                notNow, context.getString(R.string.app_rating_popup_not_now),
                noThanks,
                context.getString(R.string.app_rating_popup_no),
                android.R.drawable.ic_dialog_info);
    }

    /**
     * Show wifi disclaimer message until the user approves it
     */
    public static void showWifiDisclaimerMessage(Context context)
    {
        // Both the feature flag and the per-customer approval are checked. Approval is stored only
        // by the OK listener.
        if (!(PicoUtils.getStringBoolean(R.string.enable_wifi_disclaimer_message))) return;

        if (Prefs.isWifiDisclaimerMessageApproved(Prefs.getCustomerId())) return;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Prefs.setWifiDisclaimerMessageApproved(Prefs.getCustomerId(), true);
                dialog.cancel();
            }
        };

        GUIUtils.createAlertDialog(context, context.getString(R.string.wifi_warning_title), context.getString(R.string.wifi_warning_msg), ok,
                context.getString(R.string.wifi_warning_btn), null, null, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Show the tutorial popup once per app version
     *
     * @param context - current context
     */
    public static void showPelephoneInMessage(final Context context) {
        // The static flag on the login activity is checked before the feature flag is read.
        if (PelephoneLoginActivity.showInPopup == false) return;

        final boolean enableFeature = PicoUtils.getStringBoolean(R.string.show_in_tutorial);

        if (enableFeature) {

            String currentVersion = null;
            // Holds the version name recorded when the popup was last shown.
            String targetVersion = Prefs2.getString(Prefs2.PF.SHOW_IN_TUTORIAL_FOR_VERSION);

            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                currentVersion = pinfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {}

            // If the installed version name cannot be read, nothing is shown and nothing is
            // stored.
            if (currentVersion == null) {
                Log.d(TAG, "Could not get version for tutorial check");
                return;
            }

            // Any stored value other than the current version name triggers the popup. The new
            // version is stored first, so later calls for the same version skip it.
            if (!currentVersion.equals(targetVersion)) {
                // Store version of tutorial, to make sure that user won't see it when app starts the next time
                Prefs2.setString(Prefs2.PF.SHOW_IN_TUTORIAL_FOR_VERSION, currentVersion);

                Intent intent = new Intent( context, PelephonePopupActivity.class );
                context.startActivity(intent);
            }
        }
    }

    public static void handlePeerlessLoginError(Context context) {
        // Applies only to the PEERLESS branding type. A stored error code of -1 means there is no
        // error to show.
        if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
            int errorCode = Prefs2.getInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE);
            if (errorCode != -1) {
                Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
                intent.putExtra("ERROR", errorCode);
                // NEW_TASK lets the activity start even when AndroidAdapter's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidAdapter.getContext().startActivity(intent);
            }
        }
    }

}
