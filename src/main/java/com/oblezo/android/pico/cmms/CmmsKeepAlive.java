/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts an intent aimed at
 * CmmsKeepAliveAlarm, and holds the period, resubmit interval and result callback that other code
 * reads through getInstance. The first object constructed becomes the shared instance, and later
 * constructions only overwrite that instance's period and callback. startTimer cancels any pending
 * alarm before setting a new one, so restarting replaces the alarm instead of adding another.
 */
package com.oblezo.android.pico.cmms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class CmmsKeepAlive {
    private static CmmsKeepAlive instance;
    public int keepAlivePeriod;
    public int cmmsKeepAliveResubmitInterval = 5;
    public KeepAliveResult keepAliveResult;
    public final static String TAG = "CmmsKeepAlive";

    public interface KeepAliveResult {
        void onKeepAliveResult(KeepAliveResponse retVal);
    }

    /**
     * Fields are written on the shared instance, not on this object unless it is the first one
     * built, so a second object keeps default values itself.
     */
    public CmmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult){
        if (instance == null) {
            instance = this;
        }
        instance.keepAlivePeriod = keepAlivePeriod;
        instance.keepAliveResult = keepAliveResult;
    }

    public synchronized static CmmsKeepAlive getInstance(){
        return instance;
    }


    public void startTimer() {
        cancleAlarm();
        // keepAlivePeriod is in minutes here: a period of 5 gives 300 seconds, which setAlarm
        // turns into 300000 ms.
        long interval = keepAlivePeriod*60;
        setAlarm(interval);
    }

    public void setAlarm(long intervalSeconds )
    {
        Log.i(TAG,"set Alarm. interval: "+intervalSeconds+" seconds.");

        Context context = AndroidAdapter.getContext();

        long appInterval = intervalSeconds * 1000;
        AlarmManager alarmManager =  (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CmmsKeepAliveAlarm.class);
        // The fixed data URI makes this intent equal to the one built in cancleAlarm, which
        // AlarmManager.cancel needs in order to match and remove this alarm.
        intent.setData(Uri.parse(TAG));
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The first broadcast comes one full interval from now and then repeats at that interval,
        // waking the device if it is asleep.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+appInterval,appInterval, sender);
    }

    public void cancleAlarm()
    {
        Context context = AndroidAdapter.getContext();

        Log.i(TAG,  "cancle Alarm");

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CmmsKeepAliveAlarm.class);
        intent.setData(Uri.parse(TAG));
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);
    }
}
