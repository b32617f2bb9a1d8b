/*
 * Builds, posts and cancels the app's status-bar notifications for registration state, missed and
 * incoming calls, chat messages and joiners, voicemail, MAC address results, updates, NLP,
 * password changes and Wi-Fi management. NotificationUtils is a lazily created singleton, and most
 * public methods first return early when the use_secure_poc_client resource flag is set. The rest
 * build an intent, title, text and icon from string resources and current app state, then hand
 * them to the NotificationUtilsInterface implementation chosen by API level. Each kind of
 * notification has its own fixed id, so posting again replaces the earlier one and the matching
 * remove method cancels it by that id. getInstance or getInterfaceInstance must run before any
 * method that delegates, because those read the static interfaceInstance field directly.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.settings.SettingsManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class NotificationUtils {
    static final String TAG = "NotificationUtils";
    private boolean firstTime = true;
    private NotificationCompat.Builder mBuilder;

    /**
     * The single shared object, created on the first getInstance call.
     */
    private static NotificationUtils instance;
    /**
     * The platform-specific implementation that every add and remove call goes through. It stays
     * null until getInstance or getInterfaceInstance runs.
     */
    private static NotificationUtilsInterface interfaceInstance;
    private static NotificationManager notificationManager;
    /**
     * Optional listener that addNotificationNlp notifies after posting. It is skipped when null.
     */
    public static SettingsManager.NlpCallback nlpCallback;

    /**
     * Sent under the NOTIFICATION_MESSAGE extra key in place of a jid, so the launched activity
     * can tell a joiner notification from a chat one.
     */
    public static final String XMPP_NEW_JOINER = "newJointer";

    /**
     * Fixed notification ids, one for each kind. Posting with an id already showing replaces that
     * notification, and cancel with the same id removes it. Ids passed to
     * addWifiManagementNotification share this id space.
     */
    private static final int NOTIFICATION_ID = 171;
    public static final int NOTIFICATION_CALL = 172;
    private static final int  NOTIFICATION_MISSEDCALL = 173;
    private static final int NOTIFICATION_INCOMING_MESSAGE = 174;
    private static final int NOTIFICATION_PUSH = 175;
    private static final int NOTIFICATION_XMPP_NEW_MESSAGE = 176;
    private static final int NOTIFICATION_XMPP_NEW_JOINER = 177;
    private static final int NOTIFICATION_COMMERCIAL_POPUP = 178;
    private static final int NOTIFICATION_MAC_ID = 179;
    private static final int NOTIFICATION_NEW_VOICE_MAIL = 180;
    private static final int NOTIFICATION_UPDATE_AVAILABLE = 181;
    private static final int NOTIFICATION_NLP = 182;
    private static final int NOTIFICATION_PASSWORD_CHANGE = 183;
    private static final int NOTIFICATION_INCOMING_CALL_PUSH = 184;

    /**
     * Intent extra key that carries the chat jid, the group room key or the joiner marker to
     * SplashActivity.
     */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String COMMERCIAL_POPUP = "COMMERCIAL_POPUP";

    /**
     * Private so that the only instance comes from getInstance.
     */
    private NotificationUtils() {
    }

    /**
     * Synchronized on the class. The first call creates the instance and also fixes
     * interfaceInstance, so every method that delegates has a target from then on. Later calls
     * return the same object.
     */
    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
            getInterfaceInstance();
        }
        return instance;
    }

    /**
     * Picks the notification implementation once, depending on the API level.
     */
    public static synchronized NotificationUtilsInterface getInterfaceInstance() {
        // Chosen once. On API 21 (LOLLIPOP) or higher it is NotificationUtilsL, below that
        // NotificationUtilsOrig. Both static methods lock the class, and the nested call from
        // getInstance re-enters the lock it already holds.
        if (interfaceInstance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                interfaceInstance = new NotificationUtilsL();
            else
                interfaceInstance = new NotificationUtilsOrig();
        }
        return interfaceInstance;
    }

    /**
     * Reads interfaceInstance without initialising it, so calling this before getInstance or
     * getInterfaceInstance throws a NullPointerException.
     */
    public static NotificationManager getNotificationManager() {
        return interfaceInstance.getNotificationManager();
    }

    /**
     * Shows the ongoing registration indicator under NOTIFICATION_ID. It does nothing when the
     * secure client flag is set or app notifications are disabled. Otherwise it picks a tap target
     * and an icon, and builds the body text with getAppNotificationState.
     */
    public void setRegisterState(boolean registered) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }
        if (!PicoUtils.getStringBoolean(R.string.app_notification_enable)) {
            return;
        }
        Log.d(TAG, "login state=" + registered);
        Context context = AndroidAdapter.getContext();
        Intent intentNotify = null;
        // An answered call that is neither ringing in nor still dialling out opens
        // ConnectedActivity. Without one, PEERLESS branding opens the dialpad tab and every other
        // case opens the splash screen.
        if (MVPhoneCommands.isActiveCall() && !MVPhoneCommands.isIncomingCall() && !MVPhoneCommands.isCalling()) {
            intentNotify = new Intent(context, ConnectedActivity.class);
            Log.d(TAG, "the call state is " + MVPhoneCommands.isActiveCall());
        } else if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
            intentNotify = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.DIALPAD, null);
        } else {
            intentNotify = new Intent(context, SplashActivity.class);
        }
        Log.d(TAG, "notify is: " + intentNotify);
        String appNotificationText = getAppNotificationState(context, registered);
        // This default is always overwritten by one of the branches below.
        int icon = R.drawable.indicator_green;
        // A SIP ALG network is checked first, so amber wins even when registered. After that it is
        // green for registered and red for not registered.
        if (MVPhoneCommands.isSipAlgNetwork) {
            icon = R.drawable.indicator_amber;
        } else if (registered) {
            icon = R.drawable.indicator_green;
        } else {
            icon = R.drawable.indicator_red;
        }
        boolean isClosed = false;
        // The text is null while the app is in the background, because getAppNotificationState
        // returns null then. The notification is auto-cancel and leaves ongoing unset.
        addDefaultNotification(intentNotify, AndroidAdapter.getContext().getString(R.string.desktop_name), appNotificationText, icon, null, true, NOTIFICATION_ID, isClosed);
    }

    /**
     * Unlike the other remove methods, this does not check the secure client flag.
     */
    public void removeRegisterState() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Class-target overload without a priority. It passes -1, the same value the intent overloads
     * use when no priority is given.
     */
    public Notification addDefaultNotification(final Class<?> tClass, final String title, final String text, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, boolean isVirtualNumberManagerClosed) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return null;
        }

        return addDefaultNotification(tClass, title, text, icon, ongoing, autoCancel, iID, -1, isVirtualNumberManagerClosed);
    }

    public Notification addDefaultNotification(final Class<?> tClass, final String title, final String text, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, final int priority, boolean isVirtualNumberManagerClosed) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return null;
        }

        // Returns whatever the implementation builds, or null when the secure client flag
        // short-circuits.
        return interfaceInstance.addDefaultNotification(tClass, title, text, icon, ongoing, autoCancel, iID, priority, isVirtualNumberManagerClosed);
    }

    //add notification with intent, need for missed call
    public void addDefaultNotification(final Intent intent, final String title, final String text, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, boolean isVirtualNumberManagerClosed) {
        // Fills in priority -1 and no large image. The secure client check happens in the
        // ten-argument overload it calls.
        addDefaultNotification(intent, title, text, icon, ongoing, autoCancel, iID, -1, null, isVirtualNumberManagerClosed);
    }

    //add notification with intent, need for missed call
    public void addDefaultNotification(final Intent intent, final String title, final String text, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, int priority, Bitmap image, boolean isVirtualNumberManagerClosed) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        // Every intent-based notification in this class funnels through this call.
        interfaceInstance.addDefaultNotification(intent, title, text, icon, ongoing, autoCancel, iID, priority, image, isVirtualNumberManagerClosed);
    }

    /**
     * Same as the default form but adds a separate time string for the implementation to show.
     */
    public Notification addCustomNotification(final Class<?> tClass, final String title, final String text, final String time, final int icon, final Boolean ongoing, final Boolean autoCancel, final int iID, boolean isVirtualNumberManagerClosed) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return null;
        }

        return interfaceInstance.addCustomNotification(tClass, title, text, time, icon, ongoing, autoCancel, iID, isVirtualNumberManagerClosed);
    }

    /**
     * Always posts under NOTIFICATION_INCOMING_CALL_PUSH, so removeNotificationIncomingCallPush is
     * the way to clear it. needVibrate is passed as the interface's needSound argument.
     */
    public void pushCallNotification(String contactName, String contactNumber, boolean needVibrate, NotificationUtilsL.CallNotificationType callNotificationType) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        interfaceInstance.pushCallNotification(contactName, contactNumber, needVibrate, NOTIFICATION_INCOMING_CALL_PUSH, callNotificationType);
    }

    /**
     * Posts or refreshes the single missed call notification and sets the launcher badge to the
     * stored missed call count.
     */
    public void addNotificationMissedCall(String displayName, String callerNumber) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Log.d(TAG, "Add Missed Call notification=");
        Context context = AndroidAdapter.getContext();
        boolean isVirtualNumberManagerAppClosed = LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED;
        Intent intent = null;
        Class<?> tClass;
        // When the app state is CLOSED the tap goes through SplashActivity. The extra asks it to
        // open the recent calls tab, and the task stays out of the recents list. Otherwise
        // LaunchRecentsActivity opens directly.
        if (isVirtualNumberManagerAppClosed) {
            tClass = SplashActivity.class;
        } else {
            tClass = LaunchRecentsActivity.class;
        }

        intent = new Intent(context, tClass);
        if (isVirtualNumberManagerAppClosed) {
            intent.putExtra("first_activity_to_display", PicoStartTabFragment.TabItem.RECENT_CALLS);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        int icon = R.drawable.icon_missed_call;
        // A resource flag can swap the missed call icon for the app's green indicator.
        if (PicoUtils.getStringBoolean(R.string.use_missed_call_appicon)) {
            icon = R.drawable.indicator_green;
        }
        int missedCallCounter = CallsTable.getInstance().getMissedCallsCount();
        String notificationTitle = context.getString(R.string.desktop_name);
        String notificationText = context.getString(R.string.app_notification_missed_call) + ": " + displayName;
        // With one missed call the text names the caller. With more, the name is dropped for a
        // count, for example a count of 3 gives "3 " followed by the plural missed calls string. A
        // count of 0 still takes the single-caller form.
        if (missedCallCounter > 1) {
            notificationTitle = context.getString(R.string.desktop_name);
            notificationText = String.valueOf(missedCallCounter) + " " + context.getString(R.string.app_notification_missed_calls);
        }
        boolean isVirtualNumberManagerClosed = true;
        // In right-to-left layouts three spaces are prepended to the text.
        if (BaseToolbarActivity.checkIfRTLView()) {
            notificationText = "   " + notificationText;
        }

        // Auto-cancel is left null. The large image is the caller's contact picture, or the
        // active-call default when none is found.
        addDefaultNotification(intent, notificationTitle, notificationText, icon, null, null, NOTIFICATION_MISSEDCALL, -1,
                PicoUtils.getContactImageBitmapFromPhoneNumber(callerNumber, R.drawable.default_contact_active_call), isVirtualNumberManagerClosed);

        // The badge uses the same count as the text, so both agree after each missed call.
        BadgeManager.setPackageBadge("PhoneIntentActivity", missedCallCounter);

    }

    /**
     * Resets the launcher badge as well as cancelling, keeping the badge in step with the
     * notification.
     */
    public void removeNotificationMissedCall() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Log.d("aaa", "removeNotificationMissedCall");
        BadgeManager.resetPackageBadge("PhoneIntentActivity");
        NotificationManager nm = getNotificationManager();
        nm.cancel(NOTIFICATION_MISSEDCALL);
    }

    public void removeNotificationCall() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        // The call notification is kept while a call is active. It is only cancelled once no call
        // is in progress.
        if (!MVPhoneCommands.isActiveCall()) {
            getNotificationManager().cancel(NOTIFICATION_CALL);
        }
    }

    public void removeNotificationIncomingMessage() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_INCOMING_MESSAGE);
    }

    /**
     * Returns null while the app is in the background. When not registered it returns the
     * unregistered text. When registered it describes the network.
     */
    private String getAppNotificationState(Context context, boolean registered) {
        if (!AppLifecycleTracker.foreground) {
            return null;
        }
        String appNotificationState = context.getString(R.string.app_notification_body_unregistered);
        if (registered == false) {
            return appNotificationState;
        }

        switch (ConnectionManager.getNetworkType()) {
            // Wi-Fi gives the registered text, the SSID label and the network name from
            // NetworkUtils.
            case WIFI_NETWORK:
                appNotificationState = context.getString(R.string.app_notification_body_registered) + " " + context.getString(R.string.app_notification_body_ssid) + ": " + NetworkUtils.returnNetworkName(context);
                break;
            case MOBILE_NETWORK:
                // On mobile data a low-quality 3G state picks the 2G label instead of the 3G
                // label. Both forms call returnNetworkName with false.
                if (MVPhoneDataStateListener.is3gLowQuality()) {
                    appNotificationState = context.getString(R.string.app_notification_body_registered) + " " + context.getString(R.string.app_notification_body_2g) + ": " + NetworkUtils.returnNetworkName(context, false);

                } else {
                    appNotificationState = context.getString(R.string.app_notification_body_registered) + " " + context.getString(R.string.app_notification_body_3g) + ": " + NetworkUtils.returnNetworkName(context, false);
                }
                break;
        }
        // Any other network type falls through with the unregistered text still set, even when
        // registered.
        return appNotificationState;
    }

    public void addNotificationXMPPNewMessage(String jid, String text) {
        // One-to-one chat form, with no room key.
        addNotificationXMPPNewMessage(jid, text, null);
    }

    /**
     * Posts a chat message notification. The local jid is set from preferences first, so roster
     * lookups run against the current account.
     */
    public void addNotificationXMPPNewMessage(String jid, String text, String roomJidAndSubject) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Log.d(TAG, "Notification triggered");
        XMPPAdapter.getInstance().setLocalJid(Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME), Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));
        String name = null;
        XMPPContact contact = null;
        // Roster and name lookups may throw. The exception is only printed, and name may stay
        // null.
        try {
            contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
            name = XMPPAdapter.getInstance().getNameFromJid(jid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A roster contact's own name takes precedence over the name derived from the jid.
        if (contact != null) {
            name = contact.getName();
        }

        boolean isChatNotificationOn = Prefs.getChatNotifications();

        // Nothing is shown unless the chat UI is enabled and the user's chat notification
        // preference is on.
        if (XMPPAdapter.isUIEnabled() && isChatNotificationOn) {

            // When muting is enabled, a known contact muted until a later time is silently
            // skipped.
            if (PicoUtils.getStringBoolean(R.string.xmpp_mute_enabled) && contact != null &&
                    System.currentTimeMillis() <= contact.muteUntil) {
                return;
            }

            Context context = AndroidAdapter.getContext();
            // The chat feature resource must be exactly "1", otherwise nothing is posted.
            if (!context.getString(R.string.xmpp_enable).equals("1")) {
                return;
            }
            // Create the intent for click action
            int icon = R.drawable.pico_small_logo_green;
            if (PicoUtils.getStringBoolean(R.string.use_message_appicon)) {
                icon = R.drawable.indicator_green;
            }
            Intent intentNotify = new Intent(context, SplashActivity.class);
            PendingIntent pIntent;
            // For group chat the room key is added as the extra only when the roster knows it, so
            // an unknown room opens the splash screen without a target.
            if (roomJidAndSubject != null) {
                // If we are here we got a group chat notification
                if (XMPPAdapter.getInstance().getContactRoster().getContact(roomJidAndSubject) != null) {
                    intentNotify.putExtra(NOTIFICATION_MESSAGE, roomJidAndSubject);
                }
                // The request code is the getValue hash of the key plus
                // NOTIFICATION_XMPP_NEW_MESSAGE (176), so different chats get different codes.
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same code.
                pIntent = PendingIntent.getActivity(context, getValue(roomJidAndSubject) + NOTIFICATION_XMPP_NEW_MESSAGE, intentNotify, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                intentNotify.putExtra(NOTIFICATION_MESSAGE, jid);
                pIntent = PendingIntent.getActivity(context, getValue(jid) + NOTIFICATION_XMPP_NEW_MESSAGE, intentNotify, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            String notificationTitle = name;
            String notificationText = text;

            int contactLogoImageDefault = R.drawable.default_contact_list_picture;
            // The group picture is the fallback when the sender is not in the roster or is a
            // group.
            if (contact == null || contact.isGroup) {
                contactLogoImageDefault = R.drawable.img_group_picture;
            }
            // All chat messages share one id, so a new message replaces the previous notification
            // whatever the sender. The large image is always looked up by the sender jid, even in
            // group chat.
            addDefaultNotification(intentNotify, notificationTitle, notificationText, icon, null, null, NOTIFICATION_XMPP_NEW_MESSAGE, -1,
                    PicoUtils.getContactImageBitmapFromJID(jid, contactLogoImageDefault), true);

            // The sound is played here after posting, outside the notification itself.
            PicoUtils.playNitificationSound();
        }
    }

    /**
     * Simple hash function that returns value based on string char
     */
    private int getValue(String jid) {
        int res = 0;
        if (jid != null) {
            int strSize = jid.length();
            for (int i = 0; i < strSize; i++)
                res += (i + 1) * jid.charAt(i);
        }
        return res;
    }

    /**
     * Joiner notifications check only the secure client flag and the chat feature resource. The
     * UI-enabled and chat preference checks used for messages do not apply here.
     */
    public void addNotificationXMPPNewJoiner(String text) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Context context = AndroidAdapter.getContext();
        if (!context.getString(R.string.xmpp_enable).equals("1")) {
            return;
        }

        // Create the intent for click action
        int icon = R.drawable.pico_small_logo_green;
        Intent intentNotify = new Intent(context, SplashActivity.class);
        // The marker value replaces a jid in the extra, so the splash screen can route joiner taps
        // differently.
        intentNotify.putExtra(NOTIFICATION_MESSAGE, XMPP_NEW_JOINER);

        addDefaultNotification(intentNotify, AndroidAdapter.getContext().getString(R.string.desktop_name), text, icon, null, null, NOTIFICATION_XMPP_NEW_JOINER, true);

        PicoUtils.playNitificationSound();
    }

    /**
     * Clears only chat message notifications. Joiner notifications have their own id and remove
     * method.
     */
    public void removeNotificationXMPP() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_MESSAGE);
    }

    public void removeNotificationXMPPNewJoiner() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_JOINER);
    }


    public void removeNotificationPush() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_PUSH);
    }

    /**
     * Builds the notification directly with NotificationCompat instead of going through the
     * implementation, and posts it with the system NotificationManager. A tap sends a broadcast to
     * CommercialMessageReceiver.
     */
    public void addNotificationCommercialPopup(CommercialMessageObject cmo) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Context context = AndroidAdapter.getContext();
        int icon = R.drawable.push_message_notification_icon;
        Intent intent = new Intent(context, CommercialMessageReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each popup and
        // updates its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(cmo.getTitle())
                .setContentText(cmo.getMsg())
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_COMMERCIAL_POPUP, builder.build());
    }

    public void removeNotificationCommercialPopup() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        // Cancelling through the implementation's manager works here because notification ids are
        // per app, whichever manager posted them.
        getNotificationManager().cancel(NOTIFICATION_COMMERCIAL_POPUP);
    }

    public void removeNotificationMac() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_MAC_ID);
    }

    /**
     * Posts a MAC address result notification with no tap target. Success and failure differ only
     * in their strings, and the icon is the same for both.
     */
    public void showMacNotification(boolean sucess) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        int icon;
        String tickerText;
        String notificationSet;
        String title;

        if (sucess) {
            icon = R.drawable.info_icon;
            tickerText = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_sucess);
            title = AndroidAdapter.getContext().getString(R.string.mac_address_notification_success);
            notificationSet = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_success);
        } else {
            icon = R.drawable.info_icon;
            tickerText = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_fail);
            title = AndroidAdapter.getContext().getString(R.string.mac_address_notification_fail);
            notificationSet = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_fail);
        }
        // The cast picks the Intent overload, since a bare null would match both the Intent and
        // the Class overloads.
        addDefaultNotification((Intent) null, title, tickerText, icon, null, null, NOTIFICATION_MAC_ID, true);
    }

    public void removeNotificationNewVoicemail() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_NEW_VOICE_MAIL);
    }

    /**
     * A false bAutoCancel removes any voicemail notification and returns without posting.
     */
    public void showNotificationNewVoicemail(boolean bAutoCancel, long counter) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        if (!bAutoCancel) {
            Log.d(TAG, "No notification is shown message count < 0");
            removeNotificationNewVoicemail();
            return;
        }

        Context context = AndroidAdapter.getContext();
        int icon = R.drawable.ic_stat_communication_voicemail;

        Intent intentNotify = new Intent(context, CallingActivity.class);
        // The voicemail number comes from the CMS attribute and falls back to the
        // voice_mail_number resource when that is null. It is passed to CallingActivity as
        // phone_number.
        String phoneNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);
        if (phoneNumber == null) {
            phoneNumber = AndroidAdapter.getContext().getString(R.string.voice_mail_number);
        }
        intentNotify.putExtra("phone_number", phoneNumber);

        String notificationTitle = AndroidAdapter.getContext().getString(R.string.new_voicemail_title);
        String notificationText = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg1);

        // A positive counter gives msg1, the count and then msg2 when it is 1 or msg3 otherwise,
        // for example 2 gives msg1 " 2 " msg3. Zero or a negative count shows the no-count text
        // followed by the voicemail number.
        if (counter > 0) {
            notificationText = notificationText + " " + counter + " " + (counter == 1 ?
                    AndroidAdapter.getContext().getString(R.string.new_voicemail_msg2) :
                    AndroidAdapter.getContext().getString(R.string.new_voicemail_msg3));
        } else {
            notificationText = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg_no_count) + " " + phoneNumber;
        }

        boolean isVirtualNumberManagerClosed = true;
        // Auto-cancel is left null here, whatever bAutoCancel was.
        addDefaultNotification(intentNotify, notificationTitle, notificationText, icon, null, null, NOTIFICATION_NEW_VOICE_MAIL, isVirtualNumberManagerClosed);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts an update notification whose tap opens the given URL with ACTION_VIEW. It is
     * auto-cancel so it clears once tapped.
     */
    public void addNotificationUpdate(String version, String url) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Log.d(TAG, "update notification for versino: " + version + " and link:" + url);
        Context context = AndroidAdapter.getContext();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_UPDATE_AVAILABLE, intent, 0);
        int icon = R.drawable.ic_action_get_app;
        String notificationTitle = context.getString(R.string.notification_update_title);
        String notificationText = context.getString(R.string.notification_update_msg);
        addDefaultNotification(intent, notificationTitle, notificationText, icon, null, true, NOTIFICATION_UPDATE_AVAILABLE, true);
    }

    /**
     * Opens the settings tab when tapped. The registered callback runs after the notification is
     * posted.
     */
    public void addNotificationNlp() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        String notificationTitle = AndroidAdapter.getContext().getString(R.string.nlp_title_notification);
        int icon = R.drawable.pico_small_logo_green;
        Intent intentMainApp = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null);
        addDefaultNotification(intentMainApp, AndroidAdapter.getContext().getString(R.string.desktop_name), notificationTitle, icon, null, null, NOTIFICATION_NLP, true);
        if (nlpCallback != null) {
            nlpCallback.onchange();
        }
    }

    public void removeNotificationNlp() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_NLP);
    }

    /**
     * Password change notice, which opens the settings tab when tapped.
     */
    public void addNotificationPasswordChange() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        String notificationTitle = AndroidAdapter.getContext().getString(R.string.password_changed_title_notification);
        int icon = R.drawable.pico_small_logo_green;
        Intent intentMainApp = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null);
        addDefaultNotification(intentMainApp, AndroidAdapter.getContext().getString(R.string.desktop_name), notificationTitle, icon, null, null, NOTIFICATION_PASSWORD_CHANGE, true);
    }

    public void removeNotificationPasswordChange() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_PASSWORD_CHANGE);
    }

    public void removeNotificationIncomingCallPush() {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        getNotificationManager().cancel(NOTIFICATION_INCOMING_CALL_PUSH);
    }

    /**
     * Uses the caller's id, so each distinct id is a separate notification and repeating an id
     * replaces it. A tap opens the settings tab.
     */
    public void addWifiManagementNotification(String title, String message, int id) {
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            return;
        }

        Context context = AndroidAdapter.getContext();
        // Create the intent for click action
        int icon = R.drawable.pico_small_logo_green;
        Intent intentNotify = PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null);
        PendingIntent.getActivity(context, id, intentNotify, PendingIntent.FLAG_CANCEL_CURRENT);
        addDefaultNotification(intentNotify, title, message, icon, null, null, id, true);
    }

    /**
     * Cancels every notification this app has posted, including those posted without the fixed
     * ids. It does not check the secure client flag.
     */
    public void clearAll() {
        getNotificationManager().cancelAll();
    }
}
