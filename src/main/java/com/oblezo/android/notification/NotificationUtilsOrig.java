/*
 * Posts plain and custom-layout status-bar notifications through a NotificationManager that is
 * fetched once and cached. It builds them with NotificationCompat.Builder(Context), which takes no
 * channel ID. Both addDefaultNotification overloads end in the Intent form, and
 * addCustomNotification fills the custom_notification layout.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

public class NotificationUtilsOrig implements NotificationUtilsInterface{

	/**
	 * Cached after the first getNotificationManager call; this class registers no channels.
	 */
	private static NotificationManager notificationManager = null;

	@Override
	public NotificationManager getNotificationManager(){
		if (notificationManager == null)
			notificationManager = (NotificationManager) AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}
	
	@Override
	public Notification addDefaultNotification(Class<?> activityClass,
							String title,
							String subtitle, 
							int iconId, 
							Boolean autoAlert,
							Boolean ongoingEvent, 
							int notificationId,
							int notificationColor, boolean badge) {
		Context context = AndroidAdapter.getContext();
		Intent notificationIntent = new Intent(context,activityClass);
		// Builds an explicit Intent for activityClass and delegates to the Intent overload with no
		// large icon.
		return addDefaultNotification(notificationIntent, title, subtitle, iconId, autoAlert, ongoingEvent, notificationId, notificationColor, null, badge);
			
	}
	
	@Override
	public Notification addDefaultNotification(Intent intent,
			String title,
			String subtitle, 
			int iconId, 
			Boolean autoAlert,
			Boolean ongoingEvent, 
			int notificationId,
			int notificationColor, 
			Bitmap imageSrc, boolean badge){
		Context context = AndroidAdapter.getContext();

		// This builder gets no channel ID, so notifications built from it carry none.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		
		if(intent != null){
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// notificationId is the request code, so each notification has its own PendingIntent;
			// FLAG_CANCEL_CURRENT cancels a previous one with the same ID and matching intent, and
			// setFlags above replaces any flags the caller set.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
		}
		
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(subtitle);
		
		// Null Boolean arguments count as false, both here and for autoAlert.
		boolean ongoing = ongoingEvent == null ? false : ongoingEvent.booleanValue();
		mBuilder.setOngoing(ongoing);
		mBuilder.setOnlyAlertOnce(autoAlert == null ? false : autoAlert.booleanValue());
		
		// 0 means no icon was given and selects the launcher icon; any other ID is used as it is.
		if(iconId==0){
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		}else{
			mBuilder.setSmallIcon(iconId);
		}
		
		final Notification notification = mBuilder.build();
		// An existing notification with the same notificationId is replaced.
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}

	@Override
	public void pushCallNotification(String callerName, String callerId, boolean isVideo, int noteId, NotificationUtilsL.CallNotificationType callType) {}

	@Override
	public Notification addCustomNotification(Class<?> activityClass,
							String mainText, 
							String subText1,
							String subText2,
							int iconId, 
							Boolean autoAlert,
							Boolean ongoingEvent, 
							int notificationId, boolean badge){
		Context context = AndroidAdapter.getContext();
		int layoutId = R.layout.custom_notification;
		// Null texts hide their rows in this layout, and iconId 0 hides the image view while the
		// launcher icon marks the status bar.
		RemoteViews mContentView = new RemoteViews(PicoUtils.getMenifestPackageName(), layoutId);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		// The request code is notificationId again, and a null activityClass leaves the
		// notification without a tap action.
		if (activityClass != null){
			Intent intent = new Intent(context,activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
		}
		
		if (mainText == null)
			mContentView.setViewVisibility(R.id.notification_main_text, View.GONE);
		else
			mContentView.setTextViewText(R.id.notification_main_text, mainText);
			
		if (subText1 == null)
			mContentView.setViewVisibility(R.id.notification_subtext1, View.GONE);
		else
			mContentView.setTextViewText(R.id.notification_subtext1, subText1);
			
		if (subText2 == null)
			mContentView.setViewVisibility(R.id.notification_subtext2, View.GONE);
		else
			mContentView.setTextViewText(R.id.notification_subtext2, subText2);
		
		if (iconId==0){
			mContentView.setViewVisibility(R.id.notification_iv, View.GONE);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		}else{
			mContentView.setImageViewResource(R.id.notification_iv, iconId);
			mBuilder.setSmallIcon(iconId);
		}
		
		// Null Boolean arguments count as false.
		mBuilder.setOngoing(ongoingEvent == null ? false : ongoingEvent.booleanValue());
		mBuilder.setOnlyAlertOnce(autoAlert == null ? false : autoAlert.booleanValue());
		mBuilder.setContent(mContentView);

		Notification notification = mBuilder.build();
		
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}
}
