/*
 * Keeps one exact wake-up alarm running as a chain: each firing of onReceive may queue a re-login
 * job and then schedules the next alarm, so the chain lasts only while setAlarm keeps scheduling.
 * The default gap is a fixed interval read from resources. setShortAlarm switches to a walk
 * through a comma-separated list of short intervals, and setNetworkChangeAlarm arms a one-off
 * 15-second alarm. All state is static and shared by these entry points: index is the position in
 * the short list (-1 when none), currentType is the kind of alarm thought pending, and
 * lastAlarmTime and fixedInterval gate start().
 */
package com.oblezo.android.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************
 * <p/>
 * Keeps the SIPStack alive using an Alarm
 * <p/>
 ****************************************************************************
 */

public class SIPAlarmReceiver extends BroadcastReceiver {
    /**
     * Msg tag
     */
    private static final String TAG = "SIPAlarmReceiver";

    /**
     * Intervals between alarms
     */
    private static List<Long> intervals = new ArrayList<>();
    /**
     * Which interval we are working on
     */
    private static int index;
    /**
     * When we got the last alarm
     */
    private static long lastAlarmTime;
    /**
     * Interval of the regular alarm, in seconds
     */
    private static long fixedInterval;

    /**
     * Compared with the requested type in setAlarm to decide whether the pending alarm is replaced
     * or left alone.
     */
    private static Type currentType = Type.FIXED;

    /**
     * The types matter only to setAlarm's replace-or-skip rule: SHORT_NEW comes from
     * setShortAlarm, NETWORK from setNetworkChangeAlarm, and FIXED and SHORT_CYCLE from start and
     * onReceive.
     */
    private static enum Type {
        FIXED,
        SHORT_NEW, //first
        SHORT_CYCLE,//next
        NETWORK //network callback
    }

//--------------------------------------------------------------------------------------

    /**
     * When alarm is received act on it
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        lastAlarmTime = System.currentTimeMillis();
        // The alarm that fired is no longer pending, so the next one is always scheduled.
        currentType = Type.FIXED;
        // A re-login is wanted only when SIP is unregistered but the device has a network, and it
        // is held back during push-mode call state or an active call.
        boolean relogin = !MVPhoneCommands.isRegistered() && NetworkUtils.isConnectedToNetwork(AndroidAdapter.getContext());
        boolean inPush = Prefs.getPushModeCallState();
        boolean activeCall = MVPhoneCommands.isActiveCall();
        Log.d(TAG, "relogin is needed " + relogin + ", in push " + inPush + ", in call " + activeCall);
        if (relogin && !inPush && !activeCall) {
            Log.d(TAG, "enqueueWork");
            context.stopService(new Intent(context, SIPIntentService.class));
            SIPIntentService.enqueueWork(context, intent);
        }
        long interval = fixedInterval;
        Type type = Type.FIXED;
        // Reloads the short list if stop() emptied it, so intervals.size() below matches the
        // resource.
        refreshIntervalList();
        // Example with three short intervals: setShortAlarm schedules entry 0; later firings raise
        // index to 1 and 2 as SHORT_CYCLE; the fourth firing reaches index 3 == size, sets index
        // to -1 and goes back to the fixed interval.
        if (index >= 0) {
            index++;
            if (index == intervals.size()) {
                index = -1;
                interval = fixedInterval;
                type = Type.FIXED;
                currentType = Type.FIXED;
            } else {
                Log.d(TAG, "index " + index);
                interval = intervals.get(index);
                type = Type.SHORT_CYCLE;
            }

        }
        // This call always schedules because currentType was just reset. If setAlarm refuses (zero
        // interval or app not ACTIVE), the chain stops until start() runs again.
        setAlarm(AndroidAdapter.getContext(), interval, type);
    }

    /**
     * Start the Alarm to fire every X seconds from the settings.
     */
    public static void start() {
        // Re-initialises only if no alarm fired within the last fixed interval, so repeated calls
        // while the chain runs do nothing. On first use lastAlarmTime is 0, and after stop()
        // fixedInterval is 0, so the check passes.
        if (System.currentTimeMillis() - lastAlarmTime > fixedInterval * 1000) {
            lastAlarmTime = System.currentTimeMillis();
            Log.d(TAG, "init alarm");
            refreshIntervalList();
            index = -1;
            // Read after the elapsed-time check, so that check used the previous value. The
            // resource must be a plain decimal number or Long.parseLong throws
            // NumberFormatException.
            fixedInterval = Long.parseLong(AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_seconds));
            Log.d(TAG, "fixed interval " + fixedInterval);
            setAlarm(AndroidAdapter.getContext(), fixedInterval, Type.FIXED);
        }
    }

    /**
     * With an empty list nothing changes and the fixed chain carries on.
     */
    public static void setShortAlarm() {
        refreshIntervalList();
        if (!intervals.isEmpty()) {
            index = 0;
            setAlarm(AndroidAdapter.getContext(), intervals.get(index), Type.SHORT_NEW);
        }
    }

    private static void refreshIntervalList() {
        // Loaded once and cached. Only cancleAlarm empties the list, which forces a reload on the
        // next call.
        if (intervals.isEmpty()) {
            intervals.clear();
            String intervalsStr = AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_short_intervals);
            // Each piece goes straight to Long.parseLong, so entries must be bare decimal seconds
            // with no spaces around the commas.
            for (String interval : intervalsStr.split(",")) {
                intervals.add(Long.parseLong(interval));
            }
            Log.d(TAG, "short intervals " + intervals);
        }
    }

    public static void setNetworkChangeAlarm() {
        // With the short cycle ended, the alarm after this one falls back to the fixed interval.
        index = -1;
        setAlarm(AndroidAdapter.getContext(), 15, Type.NETWORK);
    }

    /**
     * Stop the alarm.
     */
    public static void stop() {
        SIPAlarmReceiver.cancleAlarm(AndroidAdapter.getContext());
    }

//--------------------------------------------------------------------------------------

    private static void setAlarm(Context context, long interval, Type type) {
        if (interval == 0 || LoginManager.getAppState() != LoginManager.AppLoginState.ACTIVE) {
            Log.d(TAG, "setAlarm failed:" + interval + ", " + LoginManager.getAppState());
            // no alarm runs now, so the next start() initialises again
            lastAlarmTime = 0;
            return;
        }
        // Only a network alarm, a pending fixed alarm, or a short cycle not following a network alarm reschedules
        if (type != Type.NETWORK && currentType != Type.FIXED) {
            // Example: calling setShortAlarm while a NETWORK alarm is pending gives type SHORT_NEW
            // and currentType NETWORK, so only currentType changes. When the network alarm fires,
            // onReceive raises index from 0 to 1 and schedules that entry.
            if (type != Type.SHORT_CYCLE || currentType == Type.NETWORK) {
                currentType = type;
                return;
            }
        }
        Log.i(TAG, "set Alarm. interval: " + interval + " seconds. Type " + type);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SIPAlarmReceiver.class);
        intent.setData(Uri.parse(TAG));
        // Request code 0 and the TAG data URI identify the single broadcast, and
        // FLAG_CANCEL_CURRENT replaces any earlier alarm for it. The interval is given in seconds
        // and is converted to milliseconds here.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        currentType = type;
    }

    /**
     * Cancel the existing alarm
     */
    private static void cancleAlarm(Context context) {
        Log.i(TAG, "cancle Alarm");
        // Zeroing fixedInterval and emptying the list lets the next start() pass its elapsed-time
        // check and reload the short intervals.
        fixedInterval = 0;
        intervals.clear();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SIPAlarmReceiver.class);
        // Same component and data as in setAlarm, so the cancel matches the scheduled broadcast.
        intent.setData(Uri.parse(TAG));
        am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
