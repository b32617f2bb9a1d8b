/*
 * Started and stopped through the two static helpers. Each start command builds one ongoing
 * notification on the low-importance "calls" channel and passes it to startForeground under a
 * fixed id. The service offers no binding.
 */
package com.oblezo.android.pico.intentservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.oblezo.android.pico.R;

/**
 * Keeps the app in the foreground while a call screen shows, so that the call's audio goes on when
 * the screen is left.
 */
public class CallForegroundService extends Service {

	private static final String CHANNEL = "calls";
	private static final int NOTIFICATION_ID = 1201;

	public static void startService(Context context) {
		context.startService(new Intent(context, CallForegroundService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, CallForegroundService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating the channel again with the same
		// id does not add a second one.
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.call_foreground_channel),
					NotificationManager.IMPORTANCE_LOW));
		Notification n = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.call_state_connected)).setOngoing(true).build();
		// The same id is reused, so repeated starts replace this one notification rather than
		// adding more.
		startForeground(NOTIFICATION_ID, n);
		// START_NOT_STICKY: if the system kills the service, it is not restarted until
		// startService is called again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
