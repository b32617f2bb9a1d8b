/*
 * Keeps a saved list of Wi-Fi networks that were blocked, and turns the current network off when
 * SIP registration on it fails. After a network change, startNetworkChangedTimer records the SSID
 * and clears the last response. setResponse then stores registration results, and when the timer
 * fires it calls blockCurrentNetwork if no valid response arrived on the same SSID. Blocking
 * disables the network, sets an alarm that later re-enables it through handleAlarmIntent, and
 * shows a popup activity or notification based on the saved state. Separately, onStartCall,
 * onDuringCall and onEndCall turn Wi-Fi off for calls on the mobile network and turn it back on
 * afterwards.
 */
package com.oblezo.android.pico.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiManagmentManager
{
    /**
     * Prefix for the alarm intent's data URI; with the network id appended, each network gets its
     * own PendingIntent.
     */
    public static final String BLOCK_ALARM_ID = "BLOCK_ALARM_ID";

    /**
     * Extra key carrying the network id from setBlockAlarm to handleAlarmIntent.
     */
    private final static String NETWORK_ID = "NETWORK_ID";
    private final static String TAG = "WifiManagmentManager";

    private static WifiManagmentManager instance = null;

    /**
     * Kept in step with Prefs2 by save() after each change; addNetwork keeps at most one entry per
     * network id.
     */
    public List<WifiManagmentItem> networks = new ArrayList<WifiManagmentItem>();

    /**
     * Set when disableWifi switched off Wi-Fi that was on; the OR keeps it true on later calls
     * during the same call, when Wi-Fi is already off.
     */
    private boolean restoreWifi;
    /**
     * Popup held back while the app was in the background; checkForPopup retries it.
     */
    private WifiManagmentItem networkPopup;
    /**
     * Time the last popup was shown, used to drop repeats within 5000 ms.
     */
    private long popupTime;
    private Timer registerTimer;
    private boolean callOn3g;
    /**
     * Last registration result since the timer started; null means none has arrived yet.
     */
    private Response response;
    /**
     * False while the register timer is pending, so setResponse only records results; true
     * afterwards, so a later bad result blocks at once.
     */
    private boolean checkValidation = true;
    /**
     * SSID captured when the timer starts; a different SSID later means the results belong to
     * another network.
     */
    private String currentNetwork;

    private static long registerTimerDelay;
    private static long popupDuration;

    private static final int NOTIFICATION_ID_ALLOW = 551;
    private static final int NOTIFICATION_ID_DECLINED = NOTIFICATION_ID_ALLOW + 1;

    /**
     * Config is read before load, and load must run before removeDepricated, which works on the
     * loaded list.
     */
    private WifiManagmentManager()
    {
        refresh();
        load();
        removeDepricated();
        currentNetwork = getCurrentNetwork();
        Log.d(TAG, "set current network: " + currentNetwork);
    }

    public static synchronized WifiManagmentManager getInstance()
    {
        if (instance == null)
        {
            instance = new WifiManagmentManager();
        }
        return instance;
    }

    public void refresh()
    {
        setPopupDuration();
        setRegisterTimerDelay();
    }

    public void setRegisterTimerDelay()
    {
        // Seconds converted to ms, for example 30 gives 30000; a value of zero or less makes
        // startNetworkChangedTimer do nothing.
        int delay = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_CHECK_REGISTER_DELAY);

        Log.d(TAG, "registerTimerDelay: " + delay + " seconds");

        registerTimerDelay = delay * 1000;
    }

    public void setPopupDuration()
    {
        int dur = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_POPUP_DURATION);

        // A non-positive config value falls back to the resource, which must parse as an integer.
        if (dur <= 0)
        {
            dur = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.wifi_managment_popup_duration));
        }

        Log.d(TAG, "popup duration: " + dur + " seconds");

        popupDuration = dur * 1000;
    }

    public long getPopupDuration()
    {
        return popupDuration;
    }

    /**
     * Called for the block alarm; a missing extra yields -1, which fails isNetworkValid and does
     * nothing. The network is re-enabled and its entry removed, so the next block treats it as
     * new.
     */
    public synchronized void handleAlarmIntent(Intent intent)
    {
        int id = intent.getIntExtra(NETWORK_ID, -1);

        if (isNetworkValid(id))
        {
            Log.d(TAG, "free network: " + id);

            WifiManager wi = getWifiManager();

            if (wi != null)
            {
                enableNetwork(wi, id);

                for (WifiManagmentItem item : networks)
                {
                    if (item.getNetworkId() == id)
                    {
                        Log.d(TAG, "removeNetwork: " + id);

                        removeNetwork(item);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the stored state if the id is already listed, leaving the list unchanged; otherwise
     * adds and saves the item and returns null, which callers read as a newly seen network.
     */
    private WifiManagmentItem.State addNetwork(WifiManagmentItem pop)
    {
        for (WifiManagmentItem item : networks)
        {
            if (item.getNetworkId() == pop.getNetworkId())
            {
                return item.getState();
            }

        }

        networks.add(pop);

        save();

        return null;
    }

    /**
     * An id that is not listed is ignored.
     */
    public synchronized void setState(int networkId, WifiManagmentItem.State state)
    {
        for (WifiManagmentItem item : networks)
        {
            if (item.getNetworkId() == networkId)
            {
                item.setState(state);

                save();

                break;
            }
        }
    }

    private void removeNetwork(WifiManagmentItem item)
    {
        networks.remove(item);

        save();
    }

    /**
     * Walks backwards so that removing by index does not skip the next item; saves even when
     * nothing was removed.
     */
    private void removeDepricated()
    {
        final WifiManager wi = getWifiManager();

        for (int i = networks.size() - 1; i >= 0; i--)
        {
            WifiManagmentItem item = networks.get(i);

            if (item.isDepricated())
            {
                enableNetwork(wi, item.getNetworkId());

                networks.remove(i);
            }
        }

        save();
    }

    /**
     * Does nothing when the feature is off, there is no connection info, or the SSID is empty.
     */
    public void blockCurrentNetwork()
    {
        if (!isEnable())
        {
            return;
        }

        WifiManager wi = getWifiManager();

        if (wi != null)
        {
            WifiInfo wi_info = wi.getConnectionInfo();

            if (wi_info != null)
            {
                int networkId = wi_info.getNetworkId();
                String ssid = wi_info.getSSID();

                if (ssid != null && !ssid.equals(""))
                {
                    WifiManagmentItem item = new WifiManagmentItem(networkId, ssid);


                    if (isNetworkValid(networkId))
                    {
                        WifiManagmentItem.State state = addNetwork(item);

                        Log.d(TAG, "current network: "
                                     + "networkId: " + networkId
                                     + ", ssid: " + ssid
                                     + ", state: " + state);

                        // A new network is disabled at once, an alarm is set to free it later, and
                        // the user is asked.
                        if (state == null)
                        {
                            wi.disableNetwork(networkId);

                            setBlockAlarm(item);
                            setPopup(item);
                        }
                        else
                        {
                            switch (state)
                            {
                                // An allowed network stays connected; only a warning is shown.
                                case ALLOWED:
                                    setWarningAllowedNotification(item);
                                    break;

                                // No disable here, only the popup again.
                                case DEFAULT_DECLINED:
                                    setPopup(item);
                                    break;

                                // A declined network is disabled again and the declined
                                // notification shown.
                                case DECLINED:
                                    wi.disableNetwork(networkId);
                                    setWarningDeclinedNotification(item);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG, "no network id");
                    }
                }
            }
        }
    }

    public WifiManager getWifiManager()
    {
        Context context = AndroidAdapter.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * RTC_WAKEUP fires even if the device sleeps; getDuration() is added to wall-clock ms, so it
     * is taken as milliseconds.
     */
    private void setBlockAlarm(WifiManagmentItem item)
    {
        Context context = AndroidAdapter.getContext();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NetworkBlackListReceiver.class);

        // Without this per-network data, all alarms would share one PendingIntent, and
        // FLAG_CANCEL_CURRENT would cancel another network's pending alarm.
        intent.setData(Uri.parse(BLOCK_ALARM_ID + item.getNetworkId()));
        intent.putExtra(NETWORK_ID, item.getNetworkId());

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + item.getDuration(), alarmIntent);
    }

    /**
     * Joins items with '@', so items A and B give "A@B", and an empty list gives ""; load splits
     * on '@', so an item's text must not contain it.
     */
    private void save()
    {
        String s = "";

        for (WifiManagmentItem item : networks)
        {
            s = s + item.toString() + "@";
        }

        if (!networks.isEmpty())
        {
            s = s.substring(0, s.length() - 1);
        }

        Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, s);
    }

    /**
     * A null or empty stored string leaves the list empty; each '@' piece is parsed by the
     * WifiManagmentItem string constructor.
     */
    private void load()
    {
        networks.clear();

        String s = Prefs2.getString(Prefs2.PF.BLOCKED_NETWORKS);

        if (s == null || s.equals(""))
        {
            return;
        }

        String[] ar = s.split("@");

        for (int i = 0; i < ar.length; i++)
        {
            networks.add(new WifiManagmentItem(ar[i]));
        }
    }

    /**
     * Re-enables every listed network, then empties both the list and the stored string.
     */
    public synchronized void reset()
    {
        WifiManager wi = getWifiManager();

        if (wi != null)
        {
            for (WifiManagmentItem item : networks)
            {
                Log.d(TAG, "clear: " + item.getSsid() + " " + item.getNetworkId());
                enableNetwork(wi, item.getNetworkId());
                item.setState(WifiManagmentItem.State.ALLOWED);
            }
        }

        networks.clear();

        Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, "");
    }

    /**
     * Each kind uses a fixed id, and removeNotifications cancels both ids.
     */
    private void setWarningAllowedNotification(WifiManagmentItem item)
    {
        String title = fixString(item, R.string.notification_hotspot_allowed_title);
        String msg = fixString(item, R.string.notification_hotspot_allowed_msg);

        NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_ALLOW);
    }

    private void setWarningDeclinedNotification(WifiManagmentItem item)
    {
        String title = fixString(item, R.string.notification_hotspot_declined_title);
        String msg = fixString(item, R.string.notification_hotspot_declined_msg);

        NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_DECLINED);
    }

    public void removeNotifications()
    {
        NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_ALLOW);
        NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_DECLINED);
    }

    /**
     * Acts only while a call is on the mobile network and the local policy is not WIFI_ONLY.
     */
    private void disableWifi()
    {
        ConnectionManager.LocalConnectionPolicy localPolicy = Prefs.getLocalConnectionPolicy();

        Log.d(TAG, "localPolicy: " + localPolicy);

        if (!callOn3g || localPolicy == ConnectionManager.LocalConnectionPolicy.WIFI_ONLY)
        {
            Log.d(TAG, "no disableWifi");
            return;
        }

        Log.d(TAG, "disableWifi");

        WifiManager wi = getWifiManager();

        restoreWifi = restoreWifi || wi.isWifiEnabled();

        wi.setWifiEnabled(false);

        callOn3g = true;
    }

    /**
     * Called only from onEndCall when restoreWifi is set.
     */
    private void enableWifi()
    {
        Log.d(TAG, "enableWifi");

        WifiManager wi = getWifiManager();

        wi.setWifiEnabled(true);
    }

    public boolean isEnable()
    {
        return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.WIFI_MANAGMENT_ENABLED);
    }

    /**
     * A request within 5000 ms of the last shown popup is dropped, not stored. In the background
     * with background popups disabled by the resource, the item is kept for checkForPopup.
     * Otherwise the activity starts with the item as an extra; FLAG_ACTIVITY_NEW_TASK is required
     * when starting from a non-activity context.
     */
    private void setPopup(WifiManagmentItem pop)
    {
        if (System.currentTimeMillis() - popupTime > 5000)
        {
            if (!PicoUtils.getStringBoolean(R.string.wifi_managment_popup_background_enable) 
                    && PhApp.getCurrentActivity() == null)
            {
                Log.d(TAG, "app on background - no popup: " + pop);
                networkPopup = pop;
            }
            else
            {
                popupTime = System.currentTimeMillis();
                networkPopup = null;

                Intent in = new Intent(AndroidAdapter.getContext(), WifiManagementPopupActivity.class);

                in.putExtra("POPUP_NETWORK_ITEM", pop);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                AndroidAdapter.getContext().startActivity(in);
            }
        }
        else
        {
            Log.d(TAG, "double popup");
        }
    }

    /**
     * Replaces each literal "SSID" in the resource text with the item's SSID, for example "SSID
     * blocked" with SSID Home gives "Home blocked".
     */
    public static String fixString(WifiManagmentItem item, int strId)
    {
        Context c = AndroidAdapter.getContext();

        String s = c.getString(strId);

        s = s.replace("SSID", item.getSsid());

        return s;
    }

    /**
     * Cancels any earlier timer so only one check window runs, and resets the baseline SSID and
     * response.
     */
    public synchronized void startNetworkChangedTimer()
    {
        if (registerTimerDelay <= 0)
        {
            return;
        }

        if (!isEnable())
        {
            return;
        }

        if (registerTimer != null)
        {
            registerTimer.cancel();
        }

        checkValidation = false;

        Log.d(TAG, "start Network Changed Timer");

        currentNetwork = getCurrentNetwork();
        Log.d(TAG, "set current network: " + currentNetwork);
        response = null;
        registerTimer = new Timer();

        registerTimer.schedule(new TimerTask()
        {
            public void run()
            {
                // Locks the manager so this check does not interleave with setResponse or another
                // timer start.
                synchronized (WifiManagmentManager.this)
                {
                    checkValidation = true;  
                
                    Log.d(TAG, "Timer finished");
                    
                    //check if we are in same network, when timer finished
                    if (currentNetwork == null
                     || !currentNetwork.equals(getCurrentNetwork()))
                    {
                        Log.d(TAG, "not the same network");
                        return;
                    }

                    // Blocks when nothing arrived during the window or the last result was
                    // invalid.
                    if (response == null || !response.isValid())
                    {
                        blockCurrentNetwork();
                    }
                }
            }
        }, registerTimerDelay);
    }

    /**
     * Ignored when the feature is off or the SSID differs from the one captured at timer start.
     * Inside the timer window the result is only stored; after it, an invalid result blocks at
     * once.
     */
    public synchronized void setResponse(int reason, SipResponse sipResponse)
    {
        if (!isEnable())
        {
            return;
        }

        Log.d(TAG, "setResponse reason " + reason);

        //check if we are in same network
        if (currentNetwork == null
         || !currentNetwork.equals(getCurrentNetwork()))
        {
            Log.d(TAG, "not the same network");
            return;
        }

        response = new Response(reason, sipResponse);

        if (checkValidation && !response.isValid())
        {
            blockCurrentNetwork();
        }
    }

    /**
     * Recomputes callOn3g at each call start, then may turn Wi-Fi off.
     */
    public void onStartCall()
    {
        if (!isEnable())
        {
            return;
        }

        Log.d(TAG, "onStartCall");

        set3Gstate();

        disableWifi();
    }

    private void set3Gstate()
    {
        NetworkUtils.ConnectionState con_state = NetworkUtils.getNetworkType(AndroidAdapter.getContext());

        callOn3g = con_state == NetworkUtils.ConnectionState.MOBILE_NETWORK;
    }

    /**
     * Only acts while a call is active; once callOn3g is true it is not recomputed, so a later
     * switch to Wi-Fi cannot clear it mid-call.
     */
    public void onDuringCall()
    {
        if (!isEnable())
        {
            return;
        }

        if (MVPhoneCommands.isActiveCall())
        {
            Log.d(TAG, "onDuringCall");

            if (!callOn3g)
            {
                set3Gstate();
            }

            disableWifi();
        }
    }

    /**
     * Turns Wi-Fi back on only if disableWifi turned it off, then clears the flag so the next call
     * starts fresh.
     */
    public void onEndCall()
    {
        if (!isEnable())
        {
            return;
        }

        Log.d(TAG, "onEndCall");

        if (restoreWifi)
        {
            enableWifi();
            restoreWifi = false;
        }
    }

    /**
     * A held-back popup older than popupDuration is discarded; otherwise it is retried through
     * setPopup and its 5000 ms rule.
     */
    public void checkForPopup()
    {
        if (!isEnable())
        {
            return;
        }

        Log.d(TAG, "checkForPopup");

        if (networkPopup != null && networkPopup.isPopupDepricated(popupDuration))
        {
            Log.d(TAG, "isPopupDepricated: true, " + networkPopup);

            networkPopup = null;
        }

        if (networkPopup != null)
        {
            setPopup(networkPopup);
        }
    }

    /**
     * The false argument leaves the other configured networks enabled; a negative id is skipped.
     */
    private void enableNetwork(WifiManager wi, int id)
    {
        if (isNetworkValid(id))
        {
            wi.enableNetwork(id, false);
        }
    }

    /**
     * Returns the SSID of the connection info, or null when no WifiManager or info is available.
     */
    private String getCurrentNetwork()
    {
        WifiManager wi = getWifiManager();

        if (wi != null)
        {
            WifiInfo wi_info = wi.getConnectionInfo();

            if (wi_info != null)
            {
                int networkId = wi_info.getNetworkId();
                return wi_info.getSSID();
            }
        }

        return null;
    }

    /**
     * Android reports -1 when there is no network id, so only non-negative ids are used.
     */
    private boolean isNetworkValid(int id)
    {
        return id >= 0;
    }

    /**
     * Snapshot of one registration result passed to setResponse.
     */
    private static class Response
    {
        int reason;
        SipResponse response;

        public Response(int reason, SipResponse response)
        {
            this.reason = reason;
            this.response = response;
        }

        /**
         * Invalid when reason is 2 or 6, the SIP response is missing, or its status code is 504;
         * any other case counts as valid.
         */
        public boolean isValid()
        {
            if (reason == 2
             || reason == 6
             || response == null 
             || response.getStatusCode() == 504)
            {
                if (response != null)
                {
                    Log.d(TAG, "server timeout. " + reason);
                }
                else
                {
                    Log.d(TAG, "no sipresponse. " + reason);
                }

                return false;
            }

            return true;
        }
    }
}
