/*
 * Turns push payload strings into CmpnsMessage objects and sends each one by its "messageType"
 * attribute to a handler that posts a notification, updates stored user data or starts an incoming
 * call. getCmpnsMessage parses the raw string, and handleCmpnsMessage maps the type through
 * CmpnsMessageType.findValue and switches on the result. Incoming calls pass through
 * handleCallMessage, which applies policy and session checks, sends an asynchronous
 * acknowledgement and stores the call parameters in Prefs. It then either posts a call
 * notification or launches an activity, depending on whether the app is open and on the SDK level.
 * The class holds only constants, and all shared state lives in preference classes and singletons.
 */
package com.oblezo.android.pico.c2dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.notification.NotificationUtilsL;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;

public class CmpnsMessageHandler {

	public static final String message_type = "messageType";
	private static final String TAG = "CmpnsMessageHandler";
	/**
	 * Time in milliseconds (30 seconds) added to the current time to give the expiry stored with
	 * the push call parameters.
	 */
	private static final long PUSH_EXPERETION_TIME_FROM_PUSH_MSG = 30000;

	/**
	 * Attribute keys read from an incoming-call payload in handleCallMessage.
	 */
	private static final String incoming_call_attribute_callerId = "callerId";
	private static final String incoming_call_attribute_callId = "callId";
	private static final String incoming_call_attribute_localTag = "localTag";
	private static final String incoming_call_attribute_remoteTag = "remoteTag";
	private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
	private static final String incoming_call_attribute_SswTransportType = "SswTransportType";
	private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
	private static final String incoming_call_attribute_sdp = "sdp";

	/**
	 * Returns null when the input is null or is not valid JSON. handleCmpnsMessage turns that null
	 * into false, so the two calls can be chained directly.
	 */
	public static CmpnsMessage getCmpnsMessage(String extraString) {

		if (extraString == null) {
			Log.d(TAG, "no message body to use");
			return null;
		}

		Log.d(TAG, "startApplication " + extraString);

		try {
			CmpnsMessage msg = new CmpnsMessage(extraString);
			Log.i(TAG, "Got a message of type " + msg.getDisplayType());
			Log.i(TAG, msg.toString());
			return msg;

		} catch (JSONException e) {
			Log.e(TAG, "Oops", e);
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean handleCmpnsMessage(CmpnsMessage message, boolean isForeground) {

		if (message == null) {
			return false;
		}

		// A missing or unknown type becomes OTHER, which reaches the default branch and returns
		// false.
		CmpnsMessageType type = CmpnsMessageType.findValue(message.getAttribute(CmpnsMessageHandler.message_type));
		Log.d(TAG, "cmpnsMessageType: " + type);
		switch (type) {
		case XMPP_NEW_JOINER:
			handleXMPPNewJoiner(message);
			break;

		case XMPP_NEW_MESSAGE:

			// A chat message push raises a notification only when the app is in the background,
			// but it still counts as handled.
			if (!isForeground) {
				handleXMPPMessage(message);
			}
			break;

		case XMPP_NEW_MESSAGE_MULTICHAT:
			handleXMPPMessageMultichat(message);
			break;
		case NEW_VOICE_MESSAGE:
			handleNewVoiceMessage(message);
			break;
		case BALANCE_UPDATE:
			handleBalanceUpdate(message);
			break;
		case NEW_SOCIAL_JOINER:
			handleNewSocialJonier(message);
			break;
		case MISSED_CALL:
			handleMissedCall(message);
			break;
		case INCOMING_CALL:

			// Doze state can only be queried from API 23 onward; on older devices it stays false.
			boolean deviceIdleMode = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				deviceIdleMode = ((PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE))
						.isDeviceIdleMode();

			Log.i(TAG, "Received message: isDeviceIdleMode: " + deviceIdleMode);

			// In the foreground, a call push is dropped unless enable_foreground_push is set. When
			// enable_push_when_not_registered is set, it is still handled if SIP is not registered
			// or the device is idle. Example: foreground, registered and not idle leads to break,
			// which returns true without starting the call.
			if (isForeground && !PicoUtils.getStringBoolean(R.string.enable_foreground_push)) {
				if (PicoUtils.getStringBoolean(R.string.enable_push_when_not_registered)) {

					boolean registered = MVPhoneCommands.isRegistered();
					if (registered && !deviceIdleMode) {
						break;
					}
				} else {
					break;
				}
			}

			handleCallMessage(message);
			break;
		// This type is acknowledged as handled without doing anything. LOCATION_UPDATE,
		// PASSWORD_CHANGE and OTHER have no case, so they return false.
		case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:
			break;
		case EXPIRREATION_WARNING:
			handleExpiratoinWarning(message);
			break;
		case SOCIAL_CONNECTION_APPROVAL:
			handleSocialConnectionApproval(message);
			break;
		case CUSTOME_MESSAGE:
			handleCostumeMessage(message);
			break;
		case LNP:
			handleLnp(message);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Maps the wire type strings in the "messageType" attribute to the handlers in
	 * handleCmpnsMessage.
	 */
	public static enum CmpnsMessageType {

		OTHER(""),
		XMPP_NEW_JOINER("c.a.n.n.j"),
		XMPP_NEW_MESSAGE("c.a.n.i.m"),
		XMPP_NEW_MESSAGE_MULTICHAT("c.a.n.i.m.m"),
		NEW_VOICE_MESSAGE("c.a.n.m.w"),
		BALANCE_UPDATE("c.a.n.b"),
		NEW_SOCIAL_JOINER("c.a.n.n.j.s"),
		MISSED_CALL("c.a.n.m.c"),
		INCOMING_CALL("c.a.n.i.c"),
		EXPIRREATION_WARNING("c.a.n.s.e.w"),
		SOCIAL_CONNECTION_APPROVAL("c.a.n.s.p.a"),
		CUSTOME_MESSAGE("c.a.n.c"),
		KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE("c.a.n.r.c"),
		LOCATION_UPDATE("c.a.n.r.l.u"),
		LNP("c.a.n.l"),
		PASSWORD_CHANGE("c.a.n.p.c");

		private final String value;

		private CmpnsMessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Scans the constants in declaration order and returns the first exact match. A null
		 * argument never matches, so it yields OTHER.
		 */
		public static CmpnsMessageType findValue(String val) {
			for (CmpnsMessageType t : CmpnsMessageType.values()) {
				if (t.value.equals(val)) {
					return t;
				}
			}

			return OTHER;
		}
	}

	/**
	 * Saves the received user name through CmmsApi, sets the flag in Prefs2, and then shows the
	 * matching notification.
	 */
	private static void handleLnp(CmpnsMessage message) {

		String userName = message.getAttribute("userName");
		CmmsApi.updateUserName(userName);
		Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
		NotificationUtils.getInstance().addNotificationNlp();;
	}

	private static void handleNewVoiceMessage(CmpnsMessage message) {
		String totalNew = message.getAttribute("totalNew");
		// parseLong throws NumberFormatException when totalNew is missing or not numeric, and
		// nothing here catches it.
		long newMessageAmount = Long.parseLong(totalNew);
		NotificationUtils.getInstance().showNotificationNewVoicemail(true, newMessageAmount);
	}

	private static void handleMissedCall(CmpnsMessage message) {

	}

	private static void handleCostumeMessage(CmpnsMessage message) {
		String header = message.getAttribute("header");
		String body = message.getAttribute("body");
		String url = message.getAttribute("url");
		// The custom push becomes a commercial message of type OTHER that carries the body, header
		// and url.
		CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, null, null,
				body, header, url);
	}

	private static void handleSocialConnectionApproval(CmpnsMessage message) {
		String body = message.getAttribute("body");
	}

	private static void handleExpiratoinWarning(CmpnsMessage message) {

		String remainingDays = message.getAttribute("remainingDays");
		String eventDate = message.getAttribute("eventDate");

	}

	private static void handleNewSocialJonier(CmpnsMessage message) {
		String socialId = message.getAttribute("socialId");
		String socialType = message.getAttribute("socialType");
		String socialName = message.getAttribute("socialName");
		String primaryPhoneNumber = message.getAttribute("primaryPhoneNumber");
	}

	private static void handleBalanceUpdate(CmpnsMessage message) {
		String amount = message.getAttribute("amount");
		String currency = message.getAttribute("currency");
		String expirationDate = message.getAttribute("expirationDate");
		String eventType = message.getAttribute("eventType");
		String eventIdentitfier = message.getAttribute("eventIdentitfier");
		String eventCost = message.getAttribute("eventCost");

	}

	private static void handleXMPPNewJoiner(CmpnsMessage message) {
		String body = message.getAttribute("body");
		// The sound and the notification here are not gated by the chat-notification preference or
		// by mute state.
		PicoUtils.playNitificationSound();
		NotificationUtils.getInstance().addNotificationXMPPNewJoiner(body);
	}

	private static void handleXMPPMessageMultichat(CmpnsMessage message) {
		if (!Prefs.getEnableApllicationOnModeChange())
			return;

		if (!XMPPAdapter.isUIEnabled())
			return;

		// The notification's jid is roomId by default, or the sender jid in phone style. When the
		// room is not in the roster, the sender jid is used regardless.
		String bareJid = message.getAttribute("roomId");
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			bareJid = message.getAttribute("jid");

		String groupJid = message.getAttribute("roomId");
		String body = message.getAttribute("body");

		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(groupJid);
		boolean show = true;
		// A roster entry mutes the room while the current time is at or before muteUntil.
		if (contact != null) {
			if (System.currentTimeMillis() <= contact.muteUntil)
				show = false;
		} else {
			bareJid = message.getAttribute("jid");
		}

		// A notification needs both the chat-notification preference and an unmuted room.
		if (Prefs.getChatNotifications()) {
			if (show) {
				PicoUtils.playNitificationSound();
				NotificationUtils.getInstance().addNotificationXMPPNewMessage(bareJid, body, groupJid);
			}
		}
	}

	private static void handleXMPPMessage(CmpnsMessage message) {
		if (!Prefs.getEnableApllicationOnModeChange())
			return;

		String bareJid = message.getAttribute("jid");
		String body = message.getAttribute("body");

		// The roster is looked up by sender jid, and the UI check comes only after this lookup.
		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(bareJid);

		Log.d(TAG, "Notification CMPNS triggered");

		if (XMPPAdapter.isUIEnabled()) {

			boolean show = true;
			if (contact != null) {
				if (System.currentTimeMillis() <= contact.muteUntil)
					show = false;
			}

			if (Prefs.getChatNotifications()) {
				if (show) {
					Log.d(TAG, "Playing notification in CMPNS");
					PicoUtils.playNitificationSound();
					NotificationUtils.getInstance().addNotificationXMPPNewMessage(bareJid, body);
				}
			}
		}
	}

	/**
	 * The gates run in order (local connection policy, VoIP policy, then forwarding when
	 * hot_mobile_enable is set), and any of them can end the call setup before anything else runs.
	 */
	public static void handleCallMessage(final CmpnsMessage cmpnsMessage) {
		if (ConnectionManager.isLocalConnectionPolicyEnabled() &&
				(!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))) {

			Log.d(TAG, "push call stopped, local connection policy does not allow login");
			return;
		}

		if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
			Log.d(TAG, "Login stopped, voip policy does not allow login");
			return;
		}
		if (PicoUtils.getStringBoolean(R.string.hot_mobile_enable)) {
			CmsAttributeWrapper cmsWrapper = CmsAttributeWrapper.getInstance();
			if (!(cmsWrapper.getBoolean(CmsCmmsAttribute.HOT_FORWARDING))) {
				Log.i(TAG, "hotmobile forwarding disabled");
				return;
			}
		}
		final String callId = cmpnsMessage.getAttribute(incoming_call_attribute_callId);
		final String pushAckIp = cmpnsMessage.getAttribute("push.ack.ip");
		if (pushAckIp != null) {

			Thread pushAck = new Thread(new Runnable() {
				@Override
				public void run() {

					final String pushAckPort = cmpnsMessage.getAttribute("push.ack.port");
					final String pushAckProtocol = cmpnsMessage.getAttribute("push.ack.protocol");
					final String pushAckURL = pushAckProtocol + "://" + pushAckIp + ":" + pushAckPort + "/push/ack?callID=" + callId;
					Log.d(TAG, "start pushAck: " + pushAckURL);
					URL url;
					HttpURLConnection connection = null;
					try {
						url = new URL(pushAckURL);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("POST");
						connection.connect();
						Log.d(TAG, "pushAck responseCode: " + connection.getResponseCode());
						Log.d(TAG, "pushAck responseMessage: " + connection.getResponseMessage());
					} catch (IOException e) {
						Log.e(TAG, "error push ack", e);

					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			});

			pushAck.start();
		}

		// The call is dropped when the open session count equals nr_of_sip_sessions. For example,
		// with a limit of 2 and 2 open sessions it returns here. A non-numeric resource makes
		// Integer.valueOf throw.
		final int actualSessions = MVPhoneCommands.getSessions().size();
		final String strAllowedSessions = AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions);
		final int allowedSessions = Integer.valueOf(strAllowedSessions);
		if (actualSessions == allowedSessions) {
			Log.d(TAG, "reached to the limit of sessions");
			return;
		}

		final String callerId = cmpnsMessage.getAttribute(incoming_call_attribute_callerId);
		final String localTag = cmpnsMessage.getAttribute(incoming_call_attribute_localTag);
		final String remoteTag = cmpnsMessage.getAttribute(incoming_call_attribute_remoteTag);
		final String sipHost = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipHost);
		final String sipPort = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipPort);
		final String transportType = cmpnsMessage.getAttribute(incoming_call_attribute_SswTransportType);
		final String sdp = cmpnsMessage.getAttribute(incoming_call_attribute_sdp);

		// Video is detected by a substring in the SDP; a null SDP means audio only.
		final boolean videoEnabled = sdp != null && sdp.contains("ac_video-active");

		Log.d(TAG, "callId " + callId);
		Log.d(TAG, "callerId " + callerId);
		Log.d(TAG, "from " + localTag);
		Log.d(TAG, "to " + remoteTag);
		Log.d(TAG, "MvpnsSipHost " + sipHost);
		Log.d(TAG, "MvpnsSipPort " + sipPort);
		Log.d(TAG, "transportType " + transportType);
		Log.d(TAG, "videoEnabled " + videoEnabled);
		Log.d(TAG, "appNotCrashedForPush " + IncomingCallActivity.appNotCrashedForPush);
		Log.d(TAG, "getPushModeCallState " + Prefs.getPushModeCallState());

		// A second push during an active push call is ignored, unless use_secure_poc_client is
		// set. In that case the old state is cleared and setup continues.
		if ((Prefs.getPushModeCallState()) && IncomingCallActivity.appNotCrashedForPush) {
			if (!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
				Log.d(TAG, "Already in push call");
				return;
			}
			Prefs.setPushModeCallState(false);
		}
		Log.d(TAG, "check app");

		// Without the secure client, a wake lock is held and the keyguard lifted so the call
		// screen can appear. Both are undone at the end of the method.
		if (!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
			BaseToolbarActivity.acquireActiveCallLock();
			GUIUtils.disableKeyguard(AndroidAdapter.getContext());
		}

		// The stored expiry is the current time plus 30000 ms. For example, a push handled at
		// t=1000 ms expires at 31000 ms.
		Prefs.setPushModeCallParams(callId, callerId, localTag, remoteTag, sipHost, sipPort, transportType,
									(new Date().getTime() + PUSH_EXPERETION_TIME_FROM_PUSH_MSG));

		Log.d(TAG, "check app state: " + Prefs.isAppOpen());

		PhApp.forcedInit();

		Prefs.setPushVideoActive(videoEnabled);

		// The secure client always takes the else branch. Above API 28 a call notification is
		// posted (PUSH_CLOSE or PUSH_OPEN); otherwise push mode is set and the start tab or the
		// push call screen is launched directly.
		if (!Prefs.isAppOpen() && !PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				NotificationUtils.getInstance().pushCallNotification(callerId, callerId, videoEnabled,
																	 NotificationUtilsL.CallNotificationType.PUSH_CLOSE);
			} else {
				Prefs.setPushMode(true);
				PicoStartTab.startTabWithBundle(null, null);
			}

		} else {
			Log.d(TAG, "handleCallMessage startPushCall");
			Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, true);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				NotificationUtils.getInstance().pushCallNotification(callerId, callerId, videoEnabled,
																	 NotificationUtilsL.CallNotificationType.PUSH_OPEN);
			} else {
				Prefs.setPushMode(true);
				BasePicoStart.startPushCall(null, videoEnabled);
			}

		}

		// Runs on every path that reaches this point, after the notification or activity launch
		// has been requested.
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
		BaseToolbarActivity.releaseActiveCallLock();
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
	}

}
