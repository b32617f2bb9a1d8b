/*
 * Builds and posts Android status-bar notifications: plain text ones, ones with a custom layout,
 * and incoming-call ones with accept, decline and optional video-accept buttons.
 * getNotificationManager fetches the system NotificationManager once and caches it. On that first
 * call it also fills the shared static channel IDs from the app name and, on Android 8.0 and
 * later, registers four channels. Each posting method calls it first, so those IDs are set before
 * a builder reads them. Call notifications enter through pushCallNotification, which picks the
 * target activity by CallNotificationType and hands its intents to pushCallNotificationBase. That
 * method looks up the caller's contact name and photo and uses isInCall to choose the ringing or
 * silent channel.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.SipContact;
import java.util.List;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class NotificationUtilsL implements NotificationUtilsInterface{
	
	/**
	 * Null until the first getNotificationManager call, which caches it and also fills the
	 * CHANNEL_* fields below.
	 */
	private static NotificationManager notificationManager = null;
	private static String TAG = "NotificationUtilsL";
	/**
	 * Channel IDs and names stay null until getNotificationManager runs, so every method reads
	 * them only after calling it.
	 */
	private static String CHANNEL_ID = null;
	private static String CHANNEL_ID_BADGE = null;
	private static String CHANNEL_ID_CALL = null;
	private static String CHANNEL_ID_CALL_NO_SOUND = null;
	private static String CHANNEL_NAME = null;
	private static String CHANNEL_NAME_BADGE = null;
	private static String CHANNEL_NAME_CALL = null;
	private static String CHANNEL_NAME_CALL_NO_SOUND = null;
	
	@Override
	public NotificationManager getNotificationManager(){
		
		// Only the first call does this setup; the names derive from the desktop_name string, e.g.
		// an app name "X" gives channel IDs "X_id3", "X_idb3", "X_id_call8" and "X_id_call8ns".
		if (notificationManager == null) {
			String app_name = AndroidAdapter.getContext().getString(R.string.desktop_name);
			CHANNEL_ID = app_name + "_id3";
			CHANNEL_NAME = app_name + "_name3";
			CHANNEL_ID_BADGE = app_name + "_idb3";
			CHANNEL_NAME_BADGE = app_name + "_nameb3";
			CHANNEL_ID_CALL = app_name + "_id_call8";
			CHANNEL_NAME_CALL = app_name + "_name_call8";
			CHANNEL_ID_CALL_NO_SOUND = app_name + "_id_call8ns";
			CHANNEL_NAME_CALL_NO_SOUND = app_name + "_name_call8ns";
			notificationManager = (NotificationManager) AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Channels exist only from Android 8.0 (API 26); on older versions the IDs are still
			// set, nothing is registered and NotificationCompat ignores the channel ID.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// General channel: low importance with the launcher badge turned off; channelb
				// below is the same but keeps the default badge.
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);
				
				NotificationChannel channelb = new NotificationChannel(CHANNEL_ID_BADGE, CHANNEL_NAME_BADGE, NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(channelb);
				
				// Call channel rings with the default ringtone and vibrates at high importance;
				// Android keeps a channel's sound and importance once it is created, so edits here
				// take effect only under a new channel ID.
				NotificationChannel channelc = new NotificationChannel(CHANNEL_ID_CALL, CHANNEL_NAME_CALL, NotificationManager.IMPORTANCE_HIGH);
				AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
				channelc.enableVibration(true);
				channelc.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attributes);
				notificationManager.createNotificationChannel(channelc);
				
				// High-importance call channel registered without the ringtone and vibration
				// settings above; pushCallNotificationBase picks it while another call is active
				// and plays its own beep instead.
				NotificationChannel channelccs = new NotificationChannel(CHANNEL_ID_CALL_NO_SOUND, CHANNEL_NAME_CALL_NO_SOUND, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(channelccs);
			} 
		}
		return notificationManager;
	}
	
	/**
	 * Convenience form: builds an explicit Intent for activityClass and delegates to the Intent
	 * overload with no large icon.
	 */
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
		
		// Called for its side effect: it makes sure CHANNEL_ID and CHANNEL_ID_BADGE are filled
		// before the builder below reads them.
		getNotificationManager();
		NotificationCompat.Builder mBuilder;
		if(badge)
			mBuilder = new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID_BADGE);
		else
			mBuilder = new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID);
		
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(subtitle);
		mBuilder.setAutoCancel(true);
		
		
		mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// Null Boolean arguments count as false, both here and for autoAlert.
		boolean ongoing = ongoingEvent == null ? false : ongoingEvent.booleanValue();
		mBuilder.setOngoing(ongoing);
		mBuilder.setOnlyAlertOnce(autoAlert == null ? false : autoAlert.booleanValue());
		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		// -1 means leave the accent color unset; since that is also the int for opaque white
		// (0xFFFFFFFF), white cannot be chosen through this parameter.
		if(notificationColor!=-1){
			mBuilder.setColor(notificationColor);
		}
		
		if(imageSrc != null){
			mBuilder.setLargeIcon(imageSrc);
		}
		
		if(intent != null){
			// setFlags replaces any flags the caller already put on the intent before the two used
			// here are applied.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// The notification ID doubles as request code, so each notification gets its own
			// PendingIntent; FLAG_CANCEL_CURRENT cancels an earlier one with the same ID and
			// matching intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(AndroidAdapter.getContext(), notificationId,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
		}
		
		
		// 0 means no icon was given, so the launcher icon is used; otherwise an "_l" variant of
		// the icon is preferred when one exists.
		if(iconId==0){
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		}else{
			mBuilder.setSmallIcon(checkForLImage(iconId));
		}
		
		final Notification notification = mBuilder.build();
		// Posting with an existing notificationId replaces that notification instead of adding
		// another.
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}
	/**
	 * Takes the key ResourceManager reports for drawableId, appends "_l" and returns the ID
	 * registered under that key if it is positive, else drawableId; e.g. a key "call" yields the
	 * ID of "call_l" when ResourceManager has one.
	 */
	private int checkForLImage(int drawableId){
		String drawableKey = ResourceManager.getInstance().getRDrawableKey(drawableId);
		drawableKey+="_l";
		int tmpId = ResourceManager.getInstance().getRDrawableValue(drawableKey);
		if (tmpId>0)
			return tmpId;
		return drawableId;
	}
	
	@Override
	public Notification addCustomNotification(Class<?> activityClass,
							String mainText, 
							String subText1,
							String subText2,
							int iconId, 
							Boolean autoAlert,
							Boolean ongoingEvent, 
							int notificationId, boolean badge){
		// Fills the channel IDs before the builder below reads them.
		getNotificationManager();
		NotificationCompat.Builder mBuilder;
		if(badge)
			mBuilder = new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID_BADGE);
		else
			mBuilder = new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID);
		// The custom_notification layout is filled field by field, and a null text hides its row
		// instead of showing it empty.
		RemoteViews mContentView = new RemoteViews(PicoUtils.getMenifestPackageName(), R.layout.custom_notification);

		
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
		
		// With no icon the image view is hidden and the launcher icon marks the status bar;
		// otherwise the same resolved ID serves both.
		if (iconId==0){
			mContentView.setViewVisibility(R.id.notification_iv, View.GONE);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		}else{
			int id = checkForLImage(iconId);
			mContentView.setImageViewResource(R.id.notification_iv, id);
			mBuilder.setSmallIcon(id);
		}
		
		// Same request-code and FLAG_CANCEL_CURRENT rule as addDefaultNotification; a null
		// activityClass leaves the notification without a tap action.
		if (activityClass != null){
			Intent intent = new Intent(AndroidAdapter.getContext(),activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(AndroidAdapter.getContext(), notificationId,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
		}
		
		mBuilder.setAutoCancel(true);
		mBuilder.setContent(mContentView);

		Notification notification = mBuilder.build();
		
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}
	@Override
	public void pushCallNotification(String callerName, String callerId, boolean isVideo, int noteId, CallNotificationType callType) {
		Log.d(TAG, "pushCallNotification: " + callType );
		Log.d(TAG, "video: " + isVideo );
		// A null callType makes this enum switch throw NullPointerException.
		switch(callType) {
		case SIP:
		{
			// Each intent carries an ANSWER_TAG extra for the receiving activity: 5 on the main
			// intent, 1 on accept, 0 on decline and 2 on video accept.
			Intent mainIntent = getNotificationIntent(IncomingCallActivity.class, 5);
			mainIntent.putExtra("callee", callerName);
			mainIntent.putExtra("callee_number", callerId);
			mainIntent.putExtra("video_in_sdp", isVideo);
			Intent extraIntent = null;
			// Only video calls get a video-accept intent; a null extraIntent later hides that
			// button.
			if (isVideo) {
				extraIntent = getNotificationIntent(IncomingCallActivity.class, 2);
			}
			
			pushCallNotificationBase(callerId, noteId, mainIntent, getNotificationIntent(IncomingCallActivity.class, 1), 
					getNotificationIntent(IncomingCallActivity.class, 0), extraIntent);
			break;
		}
		case PUSH_OPEN:
		case PUSH_CLOSE:
		{
			Intent extraIntent = null;
			if (isVideo) {
				extraIntent = getNotificationIntent(PicoStartTab.class, 2);
			}
			
			pushCallNotificationBase(callerId, noteId, getNotificationIntent(PicoStartTab.class, 5), getNotificationIntent(PicoStartTab.class, 1), 
					getNotificationIntent(PicoStartTab.class, 0), extraIntent);
			break;
		}
		}
	}

	/**
	 * The intents built here all target activityClass and differ only in the ANSWER_TAG extra.
	 */
	private Intent getNotificationIntent(Class<?> activityClass, int answerTag) {
		Intent intent = new Intent(AndroidAdapter.getContext(),activityClass);
		intent.putExtra("ANSWER_TAG", answerTag);
		return intent;
	}

	
	
	private void pushCallNotificationBase(String callerId, int noteId, Intent mainIntent, Intent acceptIntent, Intent declineIntent, Intent extraIntent) {
		Context context = AndroidAdapter.getContext();
		// PendingIntent treats intents that differ only in extras as equal, so the fixed request
		// codes 0 to 3 keep the four actions apart; FLAG_UPDATE_CURRENT rewrites the extras of an
		// existing one, so a later call's caller data replaces an earlier call's.
		PendingIntent mainPending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent acceptPending = PendingIntent.getActivity(context, 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent declinePending = PendingIntent.getActivity(context, 2, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent acceptVideoPending = null;
		if (extraIntent != null) {
			acceptVideoPending = PendingIntent.getActivity(context, 3, extraIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		NotificationManager notificationManager = getNotificationManager();
		String name = AddressBookUtils.getNameByPhoneNumber(callerId);
		
		Log.d(TAG, "normal style");
				
		RemoteViews customNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
		// Button labels are drawn in white; the title and caller name below are drawn in black.
		int color = Color.parseColor("#ffffff");
		customNotificationView.setTextColor(R.id.accept, color);
		customNotificationView.setTextViewText(R.id.accept, context.getResources().getString(R.string.incoming_call_accept));
		customNotificationView.setTextColor(R.id.decline, color);
		customNotificationView.setTextViewText(R.id.decline, context.getResources().getString(R.string.incoming_call_decline));
		customNotificationView.setTextColor(R.id.accept_video, color);
		
		color = Color.parseColor("#000000");
		customNotificationView.setTextViewText(R.id.title, context.getString(R.string.inc_incoming_call));
		customNotificationView.setTextColor(R.id.title, color);
		customNotificationView.setTextViewText(R.id.user, name);
		customNotificationView.setTextColor(R.id.user, color);
		
		customNotificationView.setOnClickPendingIntent(R.id.accept, acceptPending);
		customNotificationView.setOnClickPendingIntent(R.id.decline, declinePending);
		// Without a video intent the video button is hidden, so audio calls show only accept and
		// decline.
		if (acceptVideoPending == null) {
			customNotificationView.setViewVisibility(R.id.accept_video, View.GONE);
		} else {
			customNotificationView.setOnClickPendingIntent(R.id.accept_video, acceptVideoPending);
			customNotificationView.setViewVisibility(R.id.accept_video, View.VISIBLE);
		}
		
		SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(callerId);
		byte[] imageBytes = null;
		if (contact != null) {
			imageBytes = contact.getPhoto();
		}
		if (imageBytes == null) { //there's no image for this contact
			// The default picture is turned into bytes so both cases go through the same 40x40
			// resize and crop.
			Bitmap bMap = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), R.drawable.default_contact_info);
			imageBytes = GUIUtils.convertBitmapToByteArray(bMap);
		}
		BitmapDrawable drawable = GUIUtils.resizeBitmapFromByte(imageBytes, 40, 40);
		customNotificationView.setImageViewBitmap(R.id.contact_picture_iv, GUIUtils.getCroppedDrawable(drawable));

		String channelId;
		// While another call is active, the silent call channel is used and AcAudioManager plays a
		// beep in place of the ringtone.
		boolean isInCall = isInCall(callerId);
		Log.d(TAG, "is in call: " + isInCall );
		if(isInCall) {
			channelId = CHANNEL_ID_CALL_NO_SOUND;
			AcAudioManager.getInstance().startIncomingCallBeeping();
		} else {
			channelId = CHANNEL_ID_CALL;
		}
		
		// The notification removes itself after 30000 ms (30 seconds); tapping its body fires
		// mainPending, while each button fires its own intent.
		Notification notification = new NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.drawable.indicator_green)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(Notification.CATEGORY_CALL)
			.setTimeoutAfter(30000)
			.setColorized(true)
			.setCustomContentView(customNotificationView)
			.setContentIntent(mainPending)
			.build();
		
		// A later notify with the same noteId replaces this notification.
		notificationManager.notify(noteId, notification);
	}
	
	/**
	 * Returns true as soon as any session's number differs from callerId, and skips a session that
	 * matches the caller, so the incoming call alone yields false. The number comes from the
	 * session's SipContact, or from getUserId when there is none. Any Throwable, e.g. from a null
	 * callerId or a null session list, is logged and gives false.
	 */
	protected static boolean isInCall(String callerId) {
		try {
			Log.d(TAG, "callerId: " + callerId );
			List<String> sessions = MVPhoneCommands.getSessions();
			for(String session : sessions) {
				SipContact user = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(session));
				String phoneNumber = (user == null) ? MVPhoneCommands.getUserId(session) : user.getPhoneNumber();
				Log.d(TAG, "phoneNumber: " + phoneNumber );
				if(callerId.equals(phoneNumber)) {
					continue;
				}

				Log.d(TAG, "in call!" );
				return true;
			}
		} catch (Throwable t) {
			Log.d(TAG, "isInCall error: " + t.getMessage() );
		}
		Log.d(TAG, "not in call!" );
		return false;
	}

	/**
	 * Selects the target in pushCallNotification: SIP opens IncomingCallActivity with caller
	 * extras, while PUSH_OPEN and PUSH_CLOSE are handled alike and open PicoStartTab without them.
	 */
	public enum CallNotificationType {
		PUSH_CLOSE, PUSH_OPEN, SIP
	}

}
