/*
 * Runs a single XMPP chat screen for one contact or one group: it shows the message list, sends
 * text, typing notifications, voice recordings and attachments, and forwards, copies, shares or
 * deletes selected messages. onCreate registers message, roster and upload-progress listeners,
 * then start() either builds the screen through initGui or opens a contact picker whose result
 * comes back through onActivityResult. Listener callbacks can arrive off the UI thread and are
 * posted to the handler, where they read the shared contact and mla fields. Typing, recording and
 * location each run on their own Timer. onPause and onDestroy stop these timers, playback and
 * recording, and onDestroy unregisters every listener.
 */
package com.oblezo.android.pico.xmpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.DrawingActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VCardActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.location.ACLocationManager;
import com.oblezo.android.pico.location.MapsActivity;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;

/**
 * Holds one conversation at a time; initGui can be re-run for the same or another jid, and it
 * rebinds the header, buttons and, optionally, the list adapter.
 */
public class XMPPConversationActivity extends BaseLangFileActivity {
	
	/**
	 * The conversation partner or group. initGui and onActivityResult set it, and initGui falls
	 * back to a placeholder built from the jid when the roster has no entry.
	 */
	private XMPPContact contact;
	
	static final String TAG = "XMPPConversationActivity";

	/**
	 * Delay in milliseconds between the last keystroke and the "stopped typing" notification.
	 */
	public static final int PERIOD = 2000;
	/**
	 * Set by the send buttons just before they clear the field, so the afterTextChanged call
	 * caused by that clear sends no typing notification; the watcher resets it to false.
	 */
	private boolean endTypingFlag;
	/**
	 * The pending "stopped typing" timer. A null value means no typing burst is in progress, so
	 * the next keystroke sends a "typing" notification.
	 */
	private Timer timer;
	
	/* table list view */
	private ListView msgListView;
	
	/* list message */
	private List<XMPPMessage> messageList;
	
	/* message list adapter */
	private XMPPMessageListAdapter mla;
	
	
	/* user typed this message */
	private EditText messageEt;
	/**
	 * Kept so initGui can detach the previous watcher before adding a new one; without this, each
	 * re-run on the same EditText would add another watcher and send duplicate typing
	 * notifications.
	 */
	private TextWatcher messageWatcher;
	
	/* hyperlink "send" button */
	private Button btnSend;
	/**
	 * Image-style send control. The use_chat_send_btn_image_view flag decides whether this view or
	 * btnSend is the visible one.
	 */
	private ImageView btnSendIV;
	
	/* Camera for image sharing */
	private ImageView imgCamera;
	
	/* View for custom layout */
	View actionBarLayout;
	
	/**
	 * recordId of the message currently loaded in audioPlayer, or -1 when nothing is loaded.
	 * setAudioLayout compares it to decide between resuming the player and creating a new one.
	 */
	private int currentPlayingRecord = -1;

	
	/**
	 * True from the first tap on the record button until finishRecording or cancleRecording. The
	 * recording timer only advances the counter while this is set.
	 */
	private boolean recordingFlag;
	/**
	 * Seconds elapsed in the current recording. The recording timer advances it once per tick.
	 */
	private int recorededTime;
	/**
	 * Ticks once per second while recording; null when idle.
	 */
	private Timer recordingTimer;
	/**
	 * Player for the audio message shown in the playback panel. Null when no panel is active;
	 * onPause and onDestroy clear it.
	 */
	private CSAudioPlayer audioPlayer;
	
	/* TextView and ImageView widgets  for menu options*/
	private TextView recordingTv;
	private ImageView record;
	private ImageView recordCancle;

	/**
	 * Second line of the action bar. Depending on the case it shows "typing", last-seen text, a
	 * group's participant names, or the contact's number.
	 */
	private TextView status;
	private TextView title;

	// boolean for menu options
	private boolean menuState;
	
	/**
	 * Static flag. When it is set, the next list-changed callback for this conversation clears the
	 * adapter's photo cache and then resets the flag.
	 */
	public static boolean refreshPhotos;
	

	
	/**
	 * Timer that refreshes the last known location; it is used only for the municipality
	 * conversation.
	 */
	private Timer locationTimer;
	
	/**
	 * Ids for the menu items added through addToMenu and matched in onOptionsItemSelected.
	 * LOCATION also serves as the request code for the map picker.
	 */
	private static final int DELETE_ALL = 1041;
	private static final int INVITE = 1042;
	private static final int LEAVE = 1043;
	private static final int CREATE = 1114;
	private static final int ADD = 1115;
	private static final int LOCATION = 1117;
	private static final int MUTE = 1118;
	
	/******************** LISTENERS ********************/
	
	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() {
		
		// Ignores changes to other conversations. If the adapter has already been torn down, the
		// screen closes instead of redrawing. Otherwise it reloads the conversation, refreshes the
		// typing or last-seen status, and jumps to the bottom only when newMessage is true.
		@Override
		public void messageListChanged(final String conversationId, final boolean newMessage) { 
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (contact != null && conversationId != null && conversationId.equals(contact.getJID()))
					{
						// mla is null after onDestroy, so a late callback ends here instead of
						// touching a dead adapter.
						if (mla == null || mla.getPhotoLoader() == null)
						{
							finish();
							return;
						}
						
						messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
						if (refreshPhotos)
						{
							refreshPhotos = false;
							mla.getPhotoLoader().clear();
						}
						mla.setListItems(messageList);
						boolean isTyping = false;
						// The typing indicator applies only to one-to-one chats, and not while
						// selection mode hides the status line.
						if (!contact.isGroup && !menuState)
						{
							isTyping = XMPPAdapter.getInstance().getContactRoster().isContactTyping(contact.getJID()); 
							if (isTyping)
							{
								setStatus(getString(R.string.typing));
								status.setVisibility(View.VISIBLE);
							}
							else
							{
								status.setText("");
								status.setVisibility(View.VISIBLE);
							}
						}
						if (newMessage)
						{
							msgListView.setSelection(msgListView.getCount() - 1);
						}
						msgListView.invalidate();
						setTitle(isTyping);
						// Last-seen text replaces the empty status only when the contact is not
						// typing and the phone-style layout is off.
						if (!contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && !isTyping)
						{
							setLastSeenMsg();
						}
					}
				}
			});
		}
	};
	
	/**
	 * Roster changes for this contact rebuild the header and buttons with createAdapter false, so
	 * the list, its scroll position and any selection stay as they are.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		
		@Override
		public void contactsChanged(final List<String> jids) {
			handler.post(new Runnable() {
				
				@Override
				public void run() { 
					if (jids != null && contact != null && jids.contains(contact.getJID())) {
						initGui(contact.getJID(), false);
					}
				}
			});
		}
	};
	
	/**
	 * Applies upload and download percentages to the visible rows, then clears CSHandler's shared
	 * progress map. A new transfer also scrolls the list to the bottom.
	 */
	private CSHandler.CSProgressesChangedListener progressesChangedListener = new CSHandler.CSProgressesChangedListener() {
		
		@Override
		public void onChange(final Map<Integer, Integer> progressMap, final boolean newProgress) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (mla == null)
					{
						return;
					}
					mla.refreshProgressBars(progressMap);
					CSHandler.clearProgressMap();
					if (newProgress)
					{
						msgListView.setSelection(msgListView.getCount() - 1);
						msgListView.invalidate();
					}
				}
			});
		}
	};


	/**
	 * cancel stops the task and purge drops it from the queue. Nulling the field makes the next
	 * keystroke count as the start of a new typing burst.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Restarts the 2000 ms countdown on every keystroke. For example, keys typed at 0 s and 1.5 s
	 * cancel the first timer at 1.5 s, and the "stopped typing" notification goes out at 3.5 s.
	 */
	private void startTimer() {
		closeTimer();
		// closeTimer has just set timer to null, so a fresh timer is always scheduled here.
		if (timer == null)
		{
			final Timer typingTimer = new Timer();
			timer = typingTimer;
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					sendTypingMessage(false);
					// The task runs on the timer thread, so the field is cleared through the
					// handler. The clear happens only if no newer timer has replaced this one in
					// the meantime.
					typingTimer.cancel();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (timer == typingTimer)
							{
								timer = null;
							}
						}
					});
					
				}
			}, PERIOD);
		}
	}
	
	/**
	 * Stops the per-second recording tick and marks recording as not timed.
	 */
	private void closeRecordingTimer() {
		if (recordingTimer != null) {
			recordingTimer.cancel();
			recordingTimer.purge();
			recordingTimer = null;
		}
	}
	
	/**
	 * Cancels any pending typing timer and swaps the input row for the recording view. It then
	 * ticks every 1000 ms, starting at once, with each tick posted to the UI thread.
	 */
	private void startRecordingTimer()
	{
		closeTimer();
		recordingTv.setVisibility(View.VISIBLE);
		setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.GONE,View.VISIBLE);
		messageEt.setVisibility(View.GONE);
		// Only one recording timer runs at a time. The elapsed seconds reset to zero when it
		// starts.
		if (recordingTimer == null)
		{
			recorededTime = 0;
			recordingTimer = new Timer();
			recordingTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Auto-stops and sends when the count reaches the configured limit.
							// With a limit of 60, ticks at 0 to 59 s show 0 to 59, and the tick at
							// 60 s finds recorededTime equal to 60 and calls
							// finishRecording(true).
							if (recorededTime == Integer.parseInt(getString(R.string.content_sharing_record_timeout))) {
								finishRecording(true);
							}else
							if (recordingFlag)
							{
								recordingTv.setText(CSUtils.getRecordingTimerStr(recorededTime, getString(R.string.recording_title)));
								recorededTime++ ;
							}
						}
					});
				}
			}, 0, 1000);
		}
	}
	
	/**
	 * finish recording
	 * @param isSendRecording whether to send the record
	 */
	private void finishRecording(boolean isSendRecording) {
		// Also called from onPause and onDestroy, which can run before initGui has set the contact
		// or found the record view, so both are checked first.
		if (this.contact == null || record == null) { return; }
		
		record.setImageResource(R.drawable.btn_record);
		recordCancle.setVisibility(View.GONE);
		recordingTv.setVisibility(View.GONE);
		if (isSendRecording){
			setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);
		}
		messageEt.setVisibility(View.VISIBLE);
		messageEt.requestFocus();
		// The UI above is restored on every call; the recorder is stopped and its file handled
		// only if a recording was actually running.
		if (recordingFlag)	
		{
			if (isSendRecording) {
				GUIUtils.createToast(this, getString(R.string.recorded_title));
			}
			recordingFlag = false;
			closeRecordingTimer();
			
			setTitle(getName());
			// Passing false stops the recorder, and the call returns the path of the recorded
			// file.
			String senderPath = CSUtils.onAudioRecord(XMPPConversationActivity.this, false);
			// The count stays below 1 only when recording stopped before the first timer tick ran
			// on the UI thread; that file is deleted rather than sent.
			if (recorededTime < 1)
			{
				File file = new File(senderPath);
				file.delete();
			}else if (isSendRecording)
			{
				Uri uri = CSUtils.getUriByFile(this, senderPath, ContentType.AUDIO);
				// A temporary outgoing message is created first so its id can link the upload, the
				// list row and the stored extra info.
				long msgId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "", contact.isGroup, uri, ContentType.AUDIO_RECORDING);
				CSHandler.getInstanec().uploadContent(senderPath,contact.getJID(),contact.isGroup,"",msgId,ContentType.AUDIO_RECORDING);
		    	XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
				CSUtils.setExtraInfo(this, ContentType.AUDIO_RECORDING, msgId, uri);
			}
		}
	}
	
	/**
	 * Discards the current recording. It restores the input row, stops the recorder and always
	 * deletes its file, and does nothing when no recording is running.
	 */
	private void cancleRecording()
	{
		if (recordingFlag)	
		{
			record.setImageResource(R.drawable.btn_record);
			recordCancle.setVisibility(View.GONE);
			recordingTv.setVisibility(View.GONE);
			setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);
			messageEt.setVisibility(View.VISIBLE);
			messageEt.requestFocus();
			GUIUtils.createToast(this, getString(R.string.recorded_cancle_title));
			recordingFlag = false;
			closeRecordingTimer();
			
			setTitle(getName());
			String senderPath = CSUtils.onAudioRecord(XMPPConversationActivity.this, false);
			File file = new File(senderPath);
			file.delete();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (noMenu()) {
			Log.d("aaa", "no menu!!!!!");
			finish();
			return;
		}
		start(intent);
		setMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (BaseSyncContacts.inFirstSync)
		{
			GUIUtils.createToast(this, getString(R.string.syncing_contacts_message));
			finish();
			return;
		}
		registerLocationBroadcastReceiver();
		
		// register listeners
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		CSHandler.registerProgressesChangedListener(progressesChangedListener);
		refreshPhotos = false;

		CSUtils.setSizes(this);
		start(getIntent());
		
		// Forgets any earlier fix before the location timer starts polling, so an old position is
		// not reused by isLocationValid.
		ACLocationManager.resetLastLocation();
		startLocationTimer();
	}
	
	/**
	 * Clears the chat notification, resets this jid's unread count and updates the app badge with
	 * the remaining total. setContentView must come before initGui, because initGui looks up its
	 * views in this layout.
	 */
	public void start(Intent intent) {

		NotificationUtils.getInstance().removeNotificationXMPP();
		
		// get profile jid
		String jid = intent.getStringExtra(BaseToolbarActivity.JID);
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(jid);
		BadgeManager.setPackageBadge("ChatIntentActivity", XMPPContactsTable.getInstance().getUnreadMessagesCount());
		
		// set layout
		setContentView(R.layout.xmpp_conversation);

		// if null, get contact selection
		if (jid == null)
		{
			// With no jid in the intent, the contact picker opens under request code 222, and
			// onActivityResult continues from there.
			getContactFromList();
		}
		else
		{
			initGui(jid);
		}
			
	}
	
	/**
	 * When the user part of the jid is on the CMS SMS override list, it opens the SMS app
	 * addressed to that number and closes this screen. It returns true so callers stop building
	 * the chat.
	 */
	private boolean checkSmsNumber(String jid)	{		
		List<String> resultList = Arrays.asList(CmsAttributeWrapper.getInstance().getSMSOverrideList());
		if (resultList.contains(XMPPAdapter.getInstance().getNameFromJid(jid)))
		{		    
			Uri uri = Uri.parse("smsto:" + XMPPAdapter.getInstance().getNameFromJid(jid));
		    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		    startActivity(i);
		    finish();
		    return true;
		}
		return false;
	}
	
	/**
	 * In phone style the picker allows choosing several participants but no groups; otherwise it
	 * offers contacts and groups.
	 */
	private void getContactFromList() {
		Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			intent.putExtra("muc", true);
			intent.putExtra("muc_remove", true);
			intent.putExtra("WITH_GROUPS", false);
		}
		else
		{
			intent.putExtra("WITH_GROUPS", true);
		}
		startActivityForResult(intent, 222);
	}
	
	/**
	 * Builds the full screen, including a new message list adapter.
	 */
	protected void initGui(String jid) {
		initGui(jid, true);
	}

	/**
	 * Returns at once if the jid was handed off to SMS. It also resets unread messages, because
	 * this can run for a jid other than the one in the intent.
	 */
	protected void initGui(String jid, boolean createAdapter) {
		if (checkSmsNumber(jid)) { return; }
				
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(jid);
		// get contact
		contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);

		// In phone style, when the stored name is only the contact's number (both normalise to the
		// same E.164 string), the synced address-book display name replaces it. The new name is
		// stored in the table and announced to roster listeners, including this activity's own,
		// which re-runs initGui without rebuilding the adapter.
		if (contact != null && PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			String nativeName = AddressBookUtils.ParseNumberToE164(contact.getName());
			String jidName = AddressBookUtils.ParseNumberToE164(XMPPAdapter.getInstance().getNameFromJid(contact.jid));
			if (nativeName.equals(jidName))
			{			
				SyncContact cont = SyncContactsTable.getInstance().getContactByJid(contact.jid);
				if (cont != null)
				{
					String name = cont.displayName;
					if (name != null && !name.equals(jidName))
					{
						XMPPContactsTable.getInstance().setName(contact.jid, name);
						contact.name = name;
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(contact.jid);
					}
				}
			}
		}
		

		actionBarLayout = super.setActionBarCustomLayout(R.layout.xmpp_conversation_action_bar, 3, true);
		if (contact == null)
		{
			// The placeholder uses the jid as both id and name, so the rest of the method also
			// works for jids that are not in the roster.
			contact = new XMPPContact(jid, jid);
		}
		
		title = (TextView) actionBarLayout.findViewById(R.id.conversation_title);
		title.setText(getName());
		
		
		/* set 'this' to be the current instance contacted */
		XMPPCallbackHandler.CurrentJid = contact.jid;
		// Resets the typing flag so a stale "typing" state is not shown on entry.
		XMPPAdapter.getInstance().getContactRoster().setContactTyping(contact.getJID(), false);
		
		status = (TextView) actionBarLayout.findViewById(R.id.status_tv);
		setTitle();
		
		// Tapping the action bar opens the group's participants or the contact's details. It does
		// nothing for unknown contacts unless they are merged social contacts, and nothing for a
		// non-native social contact that has no row in the social table.
		actionBarLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				boolean isMergedContact = SocialManager.getInstance().isSocialXmppContact(contact);
				
				if (! contact.unknownContact || isMergedContact) {
					Intent intent;
					if (contact.isGroup) {
						intent = new Intent(XMPPConversationActivity.this, XMPPMucParticipantsActivity.class);
						intent.putExtra("GROUP", contact.getJID());
					}
					else
					{
						intent = new Intent(XMPPConversationActivity.this, ContactDetailsActivity.class);
						if (SocialManager.getInstance().getPhotoIdType(contact) == "NATIVE")
						{
							intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
						}
						else
						{
							if (SocialContactsTable.getInstance().getContactByJid(contact.getJID()) == null) { return; }
							intent.putExtra("CONTACT_SOCIAL_ID", SocialContactsTable.getInstance().getContactByJid(contact.getJID()).socialId);
						}
					}
					startActivity(intent);
				}
			}
		});
		
		msgListView = (ListView) findViewById(R.id.conversation_listview);
		// Before replacing the adapter, the old one's photo loaders are stopped. Selecting the
		// last row shows the newest message first.
		if (createAdapter)
		{
			messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
			if (mla != null) {
				mla.getPhotoLoader().stop();
				if (mla.getPhotoLoaderContact() != null) {
					mla.getPhotoLoaderContact().stop();
				}
			}
			// Called after a long press changes the selection. An empty selection ends selection
			// mode. Otherwise the action menu replaces the normal one, share and copy visibility
			// are recomputed, the icon and status are hidden, and the title shows the count, e.g.
			// "3" followed by the selected_title string.
			mla = new XMPPMessageListAdapter(this, messageList, new XMPPMessageListAdapter.MessageLongClick() {
				
				@Override
				public void onClick() {
					if (mla.getSelectedMessages().isEmpty()) {
						returnToOriginal();
					}else{
						menuState = true;
						clearMenu();
						inflateMenu(R.menu.xmpp_action_bar_menu);
						setSharing();
						setCopy();
						setImage(false);
						status.setVisibility(View.GONE);	
						setTitle(mla.getSelectedMessages().size() + " " + getString(R.string.selected_title));
					}
				}
				
				@Override
				public void onReClick() {
					// Further taps in selection mode update the count and the share and copy items
					// without inflating the menu again.
					int selected = mla.getSelectedMessages().size();
					setSharing();
					setCopy();
					setTitle(selected + " " + getString(R.string.selected_title));
				}

				@Override
				public void onAudioClick(XMPPMessage message) {
					setAudioLayout(message,true);
				}
			});
			msgListView.setAdapter(mla);
			msgListView.setSelection(mla.getCount() - 1);
		}
		
		messageEt = (EditText) findViewById(R.id.conversation_message_et);
		if (messageWatcher != null)
		{
			messageEt.removeTextChangedListener(messageWatcher);
		}
		// Sends one "typing" notification per burst: only when no timer is pending, then every
		// keystroke restarts the countdown. When endTypingFlag is set, the change came from
		// clearing the field after sending, so the flag is consumed and nothing is sent.
		messageEt.addTextChangedListener(messageWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			        int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String strSendText = messageEt.getText().toString().trim();
				if (endTypingFlag == false)
				{
					if (timer == null)
					{
						sendTypingMessage(true);
					}
					startTimer();
				}
				else
				{
					endTypingFlag = false;
				}
				
				// With image sharing on, an empty field shows the camera and record buttons and
				// any text shows the send button. Without it, only the send button shows, and it
				// is clickable only when the field holds non-blank text.
				if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable)) {
						if ( strSendText.equals("") ) {
							setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);
						} else {
							setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE,View.GONE);
						}
				}
				else {
					// make sending button clickable only when there are characters in the text bar
					setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE,View.GONE);
					btnSend.setClickable(!strSendText.equals(""));
					btnSendIV.setClickable(!strSendText.equals(""));
				}
			}
		});
		
		// After a tap on the field, a background thread waits 300 ms and then posts a scroll to
		// the last message on the UI thread.
		messageEt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(300);
						}catch(Exception e) {}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								msgListView.setSelection(msgListView.getCount() - 1);
								msgListView.invalidate();
							}
						});
					} 
				});
				thread.start();						
			}
		});
		
		// set message sending hyperlink
		btnSend = (Button) findViewById(R.id.conversation_send_btn);
		// Blank or whitespace-only input is ignored, and the municipality location check can block
		// the send. The text is captured in a final local before the field is cleared, and the
		// network send runs on its own thread.
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                final String sendText = messageEt.getText().toString().trim();
				if (!sendText.equals(""))
				{
					if (!isLocationValid())
					{
						return;
					}

					// closeTimer drops the pending countdown, so the usual "stopped typing"
					// notification is not sent for this burst.
					endTypingFlag = true; //try to send end typing message
					closeTimer();
					
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							XMPPAdapter.getInstance().sendMessage(contact.getJID(), sendText, contact.isGroup);
						}
					});
					thread.start();
					
					// clear text 
					messageEt.setText("");
				}
			}
		});
		btnSendIV = (ImageView) findViewById(R.id.conversation_send_btn_iv);
		// Same behaviour as btnSend, for the image-style send control.
		btnSendIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final String sendText = messageEt.getText().toString().trim();
				if (!sendText.equals(""))
				{
					if (!isLocationValid())
					{
						return;
					}
					endTypingFlag = true; //try to send end typing message
					closeTimer();
					
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							XMPPAdapter.getInstance().sendMessage(contact.getJID(), sendText, contact.isGroup);
						}
					});
					thread.start();
					
					// clear text 
					messageEt.setText("");
				}
			}
		});
		
		imgCamera = (ImageView) findViewById(R.id.conversation_send_camera_image_btn);
		// Acts only when content sharing and image sharing are both enabled and the camera
		// permission is granted. It opens the attaching screen in capture mode for an image.
		imgCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable)) {
					
					//Check for permission
					if(!PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA)) {
						return;
					}
					
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					//Camera Capture mode
					intent.putExtra("CAPTURE",true);
					intent.putExtra("ATTACHMENT_TYPE",ContentType.IMAGE.toString());
					startActivity(intent);
				}
			}
		});
		ImageView attachBtn = (ImageView) findViewById(R.id.attach_btn);
		
		// Without content sharing the attach button is hidden; the listener below is still
		// attached.
		if (!CSUtils.CSEnable()) {
			attachBtn.setVisibility(View.GONE);
		}

		
		attachBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isLocationValid())
				{
					return;
				}
				openAttachedPopupMenu(v);
			}
		});
		
		recordingTv = (TextView) findViewById(R.id.recording_tv);
		recordCancle =(ImageView) findViewById(R.id.recording_cancle);
		
		recordCancle.setVisibility(View.GONE);
		
		// Hides the cancel icon and discards the recording in progress.
		recordCancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				recordCancle.setVisibility(View.GONE);
				cancleRecording();
				
			}

		});
		
		record = (ImageView) findViewById(R.id.conversation_record_btn);
		// Checks the location gate, microphone permission and content sharing, in that order. Then
		// the button toggles: the first tap starts the recorder and the tick timer, and the second
		// tap stops the recording and sends it.
		record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if (!isLocationValid())
				{
					return;
				}
				
				//Check for permission
				if(!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
					return;
				}
				
				//Record - if content sharing is disabled return.
				if(!CSUtils.CSEnable()) {
					return;
				}
				
				if (recordingFlag)
				{
					record.setImageResource(R.drawable.btn_record);
					finishRecording(true);
				}
				else
				{
					record.setImageResource(R.drawable.btn_send_voice);
					recordingFlag = true;
					CSUtils.onAudioRecord(XMPPConversationActivity.this, true);
					
					startRecordingTimer();
					recordCancle.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Sets the initial input buttons. With image sharing on, the camera is shown and the
		// record button only if recording is enabled; otherwise the send button is shown and is
		// clickable only when the field has text.
		if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable)) {
			imgCamera.setClickable(true);
			if(PicoUtils.getStringBoolean(R.string.content_sharing_record_enable)) {
				setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);
			} else {
				setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.GONE);				
			}
		}
		else {
			// sending button is clickable only when there are characters in the text bar
			setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE,View.GONE);
			btnSend.setClickable(!messageEt.getText().toString().trim().equals(""));
			btnSendIV.setClickable(!messageEt.getText().toString().trim().equals(""));
		}
		
		setImage(true);
		
		// For one-to-one chats, the stored last-seen time is shown at once and a background query
		// may update it.
		if (!contact.isGroup)
		{
			new LastSeenTask().execute();
			setLastSeenMsg();
		}
		
		// When initGui re-runs while a clip is loaded, the playback panel is rebuilt for that
		// message; otherwise the panel is hidden.
		if(audioPlayer!=null)	{			
			XMPPMessage message = XMPPMessagesTable.getInstance().getMessage(audioPlayer.getMessageId());
			setAudioLayout(message, true);
		}else {
			setAudioLayout(null, false);
		}	
	}
	
	/**
	 * Typing notifications go only to one-to-one contacts, and the network call runs on a new
	 * thread.
	 */
	private void sendTypingMessage(final boolean isTyping)
	{
		if (!contact.isGroup)
		{
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					XMPPAdapter.getInstance().sendTypingMessage(contact.getJID(), isTyping);
				}
			});
			thread.start();
		}
	}

	@Override
	protected void onDestroy() {
		try
		{
			if (mla != null)
			{
				mla.finish();
			}
			mla = null;
			
			finishAudioPlayer();
			finishRecording(false);
			
			// Another conversation screen may already have set CurrentJid, so it is cleared only
			// if it still names this contact.
			if (contact != null && XMPPCallbackHandler.CurrentJid != null && XMPPCallbackHandler.CurrentJid.equals(contact.getJID()))
			{
				XMPPCallbackHandler.CurrentJid = null;
			}
			
			XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
			XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
			CSHandler.unregisterProgressesChangedListener(progressesChangedListener);
			closeTimer();
			
			unregisterLocationBroadcastReceiver();
			stopLoationTimer();
		}
		catch (Throwable e)
		{
			
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			if (requestCode == 222)
			{
				// The picker returns muc_arr for multi-select picks and a single JID extra
				// otherwise.
				String[] list = data.getStringArrayExtra("muc_arr");
				if (list != null)
				{
					List<String> list2 = new ArrayList<String>();
					if (list != null)
					{
						for (String num : list)
						{
							list2.add(num);
						}
					}
	
					// In phone style, two or more numbers become a group built by makeGroup, and
					// exactly one becomes a direct chat with that jid. Outside phone style the
					// list is an invite to the current room, which is the path the INVITE menu
					// item starts.
					if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
					{
						XMPPMucGroup group = XMPPPhoneUtils.makeGroup(list2);
						if (list2.size() > 1)
						{
							contact = new XMPPContact(group.groupId, group.name);
						}
						else
						{
							contact = XMPPContactsTable.getInstance().getContact(list2.get(0));
							if (contact == null)
							{
								contact = new XMPPContact(list2.get(0), list2.get(0));
							}
						}
						initGui(contact.jid);
					}
					else
					{
						if (!XMPPAdapter.getInstance().mvMucInvite(contact.jid, list2))
						{
							GUIUtils.createToast(this, getString(R.string.connection_error_title));
						}
					}
				}
				else
				{
					// An empty or missing jid means the user backed out of the picker, so the
					// screen closes.
					final String jid = data.getStringExtra(BaseToolbarActivity.JID);
					if (jid == null || jid.equals(""))
					{
						finish();
					}
					else
					{
						if (checkSmsNumber(jid)) { return; }
						
						// If the activity was launched to share content, the original extras are
						// forwarded to the attaching screen once the chosen conversation is built.
						boolean share = getIntent().getStringExtra("share_type") != null ;
						if (share)
						{
							initGui(jid);
							Intent storedIntent = new Intent(this, XmppAttachingActivity.class);
							storedIntent.putExtras(getIntent());
							storedIntent.putExtra(BaseToolbarActivity.JID,jid);
							startActivity(storedIntent);
						}
						else
						{
							initGui(jid);
						}
					}
				}
			}
			else if (requestCode == 333)
			{
				final String jid = data.getStringExtra(BaseToolbarActivity.JID);
				if (jid != null && !jid.equals(""))
				{
					// The selection is copied because returnToOriginal clears the adapter's
					// selected list before the forwarding thread reads it.
					List<XMPPMessage> list2 = mla.getSelectedMessages();
					final List<XMPPMessage> list3 = new ArrayList<XMPPMessage>();
					for (XMPPMessage msg : list2)
					{
						list3.add(msg);
					}
					returnToOriginal();
					initGui(jid);
					setMenu();
					
					// The location check runs after switching conversations, so it applies to the
					// forward target.
					if (!isLocationValid())
					{
						return;
					}
					
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							int msgId;
							XMPPContact cont = XMPPContactsTable.getInstance().getContact(jid);
							if (cont == null)
							{
								cont = new XMPPContact(jid, jid);
							}
							// Attachments other than vCards are re-registered under the target: a
							// new temporary message takes the same URI and type (videos also copy
							// the thumbnail), or a location is re-posted with its coordinates. The
							// access token is copied and the content's recordId is repointed to
							// the new message before sending. vCards and plain text are sent as
							// they are.
							for (XMPPMessage msg : list3)
							{
								if (msg.isAttached)
								{
									CSObject attachedMessage = XMPPAttachedMessageTable.getInstance().getMessages(msg.recordId);
									ContentSharingMessage.ContentSharingMessageDetails details = msg.getContent();
									if (details.getDescription() != ContentType.VCARD)
									{
										// a local attachment without access token is not forwarded
										if (details.getAccessToken() == null && CSUtils.isUriExists(attachedMessage.getContentURI(), attachedMessage.type))
										{
											continue;
										}
										if (details.getDescription() != ContentType.LOCATION)
										{
											msgId = (int) XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(jid, msg.body, cont.isGroup, attachedMessage.getContentURI(), details.getDescription());
											if (details.getDescription() == ContentType.VIDEO)
											{
												XMPPAttachedMessageTable.getInstance().setThumbnail(msgId, attachedMessage.getThumbnail());
											}
										}
										else
										{
											msgId = (int) XMPPAdapter.getInstance().getMessageList().forwardLocation(jid, msg.body, cont.isGroup, attachedMessage.getThumbnail(), details.getContentId());
											double[] location = msg.getContent().getLocation();
											CSUtils.setLocationInfo(msgId, location[0], location[1]);
										}
										CSUtils.setExtraInfo(XMPPConversationActivity.this, details.getDescription(), msgId, attachedMessage.getContentURI());
										XMPPAttachedMessageTable.getInstance().setAccessToken(msgId, details.getAccessToken());
										msg.getContent().recordId = msgId;
									}
								}
								XMPPAdapter.getInstance().sendMessage(jid, msg.body, cont.isGroup, msg.getContent());
							}
						}
					});
					thread.start();
				}
			}
			else if (requestCode == LOCATION)
			{
				// Missing coordinates default to 0.
				Uri bitmapUri = data.getParcelableExtra("bitmapUri");
				double lat = data.getDoubleExtra("lat", 0);
				double lon = data.getDoubleExtra("lon", 0);
				CSUtils.sendLocation(this, bitmapUri, lat, lon, contact.getJID());
			}
			else if (requestCode == 233)
			{
				// The picked id arrives as a long with -1 as the default, so -1 means no contact
				// was chosen.
				String id = String.valueOf(data.getLongExtra("contact_id", -1));
				long idLong = -1;
				try
				{
					idLong = Long.valueOf(id);
				}
				catch (Throwable e)
				{
					
				}
				if (idLong != -1)
				{
					NativeContactObject cont = NativeContactUtils.getContactById(idLong);
					// Builds a vCard from the native contact and opens the vCard screen addressed
					// to the current conversation.
					VCard vCard = new VCard(cont);
					
					Intent intent = new Intent(this, VCardActivity.class);
					intent.putExtra("VCARD" , vCard.getVcardStr());
					intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
					startActivity(intent);
				}
			}
			else
			{
				// Any other request code that returns data closes the screen.
				finish();
			}
		} else if (contact == null) {
			finish();
		}
	}
	
	/**
	 * Copy is hidden as soon as any selected message is an attachment, because copyText copies
	 * only message bodies.
	 */
	private void setCopy() {
		MenuItem item = getMenuItem(R.id.action_copy);
		if (item == null) { return; }
		
		item.setVisible(true);
		for (XMPPMessage message : mla.getSelectedMessages()) {
			if (message.isAttached) {
				item.setVisible(false);
				return;
			}
		}
	}

	
	/**
	 * Share is shown only when exactly one message is selected, it has content details, it is not
	 * a location, and its file URI still exists.
	 */
	private void setSharing() {
		if (CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_share_enable)) {
			int selected = mla.getSelectedMessages().size();
			MenuItem item = getMenuItem(R.id.action_share);
			if (item != null)
			{
				item.setVisible(false);
				if(selected == 1) {
					XMPPMessage message = mla.getSelectedMessages().get(0);
					ContentSharingMessage.ContentSharingMessageDetails details = mla.getSelectedMessages().get(0).getContent();
					
					if(details == null) {
						return;
					}
					
					if(details.getDescription() != ContentType.LOCATION) {
						CSObject currentMsg = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
						if(CSUtils.isUriExists(currentMsg.getContentURI(), currentMsg.type)) {
							item.setVisible(true);
						}
					}
				}
			}
		} else {
			MenuItem item = getMenuItem(R.id.action_share);
			item.setVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		setMenu();
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Builds the normal, non-selection menu; the selection-mode menu is inflated by the long-click
	 * callback instead. Voice call is hidden for groups, and video call additionally needs the
	 * video preference set to TRUE.
	 */
	private void setMenu() {
		if (mla == null || mla.getSelectedMessages().isEmpty())
		{
			clearMenu();
			inflateMenu(R.menu.xmpp_action_bar_menu_call);
			
			MenuItem item;
			
			item = getMenuItem(R.id.action_call);
			if (contact == null || !contact.isGroup)
			{
				item.setVisible(true);
			}
			else
			{
				item.setVisible(false);
			}
			
			item = getMenuItem(R.id.action_video_call);
			if ((contact == null || !contact.isGroup)
					&& (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE))
			{
				item.setVisible(true);
			}
			else
			{
				item.setVisible(false);
			}
			
			
			// Delete-all is always present. Rooms outside phone style get invite and leave.
			// One-to-one contacts with no synced address-book name get the two contact-editing
			// entries.
			addToMenu(DELETE_ALL, R.string.delete_all, R.drawable.ic_menu_clear_mdpi);
			if (contact != null && contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			{
				addToMenu(INVITE, R.string.invite_to_room, R.drawable.ic_add_contact_holo_dark);
				addToMenu(LEAVE, R.string.leave_room, R.drawable.ic_menu_clear_mdpi);
			}
			else // Edit Contact Info & Add to Contacts
			{
				if (contact != null
						&& SyncContactsTable.getInstance().getNameByJid(contact.getJID()) == null
						&& !contact.isGroup) {
					addToMenu(ADD, R.string.upc_edit_contact_title, R.drawable.ic_menu_create_contact_mdpi);
					addToMenu(CREATE, R.string.upc_add_contact_title, R.drawable.ic_menu_save_to_contacts_mdpi);
				}
			}
			
			// The label shows unmute only while muteUntil lies in the future. A non-zero time
			// already in the past is reset to 0 first. For example, muteUntil 0 shows mute, a past
			// time is cleared and shows mute, and a future time shows unmute.
			if (contact != null && PicoUtils.getStringBoolean(R.string.xmpp_mute_enabled))	{
				int menuNameResId = R.string.unmute;
				Log.d(TAG,"This contact "+ contact.getName()+" Muted Until: "+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(contact.muteUntil)));
				Log.d(TAG,"Current time: "+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
				
				if(System.currentTimeMillis() > contact.muteUntil || contact.muteUntil == 0)	{					
					if(contact.muteUntil != 0)	{						
						contact.setMute(0);
					}
					menuNameResId = R.string.mute;
				}
				
				addToMenu(MUTE, menuNameResId, R.drawable.ic_menu_clear_mdpi);
			}
		}
	}
	/*
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// In selection mode the home button leaves selection instead of navigating.
		if (item.getItemId() == android.R.id.home && !mla.getSelectedMessages().isEmpty()) {
			returnToOriginal();
			return true;
		}
		
		// Items added through addToMenu are handled by this switch, and items from menu resources
		// by the if chain below. Every item also reaches super.onOptionsItemSelected.
		switch (item.getItemId())
		{
			case DELETE_ALL:
				// The second argument to deleteConversation is passed as false.
				new AlertDialog.Builder(this).setMessage(R.string.delete_all_popup_title).
		        setPositiveButton(R.string.delete_all_popup_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, false);
						returnToOriginal();
					}
					
				}).setNegativeButton(R.string.delete_all_popup_cancel, null).show();
				break;
			case INVITE:
				Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
				intent.putExtra("muc", true);
				intent.putExtra("muc_remove", true);
				intent.putExtra("WITH_GROUPS", false);
				// The current participants are passed as muc_arr; the picker's result comes back
				// as request 222 and is treated as an invite.
				intent.putExtra("muc_arr", getParticipantsList());
				startActivityForResult(intent, 222);
				break;
			case LEAVE:
				// Local cleanup happens only after leaving the room succeeds; otherwise a
				// connection error toast is shown.
				if (XMPPAdapter.getInstance().mvMucleaveRoom(contact.jid))
				{
					XMPPMucsTable.getInstance().removeMuc(contact.jid);
					XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
					finish();
				}
				else
				{
					GUIUtils.createToast(this, getString(R.string.connection_error_title));
				}
				break;
			case CREATE:
				// Both contact entries open AddContactActivity with the number, differ only in
				// IS_ADD, and close this screen.
				Intent intent2 = new Intent(this, AddContactActivity.class);
				intent2.putExtra("NUMBER", XMPPAdapter.getInstance().getNameFromJid(contact.jid));
				intent2.putExtra("IS_ADD", true);
				startActivity(intent2);
				finish();
				break;
			case ADD:
				Intent upcIntent = new Intent(this, AddContactActivity.class);
                String default_name = SocialManager.getInstance().isSocialXmppContact(contact)? SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID()) : XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
				upcIntent.putExtra("NUMBER", default_name);
		    	upcIntent.putExtra("IS_ADD", false);
		    	startActivity(upcIntent);
				finish();
				break;
			case MUTE:
				// A contact that is currently muted is unmuted directly; otherwise a dialog asks
				// for a duration.
				if(contact != null && contact.muteUntil != 0)	{
					contact.setMute(0);
				}else {					
					showRadioButtonDialog();
				}
				break;
		}
		
		if (item.getItemId() == R.id.action_delete)
		{
			XMPPAdapter.getInstance().getMessageList().deleteMessage(contact.getJID(), mla.getSelectedMessages());
			returnToOriginal();
		}
		else if (item.getItemId() == R.id.action_copy)
		{
			copyText();
			GUIUtils.createToast(this, getString(R.string.copy));
			returnToOriginal();
		}
		else if (item.getItemId() == R.id.action_transfer)
		{
			// The current conversation is excluded from the targets through muc_arr with
			// muc_remove. The chosen target returns as request 333.
			Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
			intent.putExtra("TRANSFER", true);
			intent.putExtra("WITH_GROUPS", true);
			intent.putExtra("muc_remove", true);
			intent.putExtra("muc_arr", new String[] {contact.getJID()});
			startActivityForResult(intent, 333);
		}
		else if (item.getItemId() == R.id.action_share)
		{
			XMPPMessage message = mla.getSelectedMessages().get(0);
			
			CSObject currentMsg = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
			
			ContentType type = message.getContent().getDescription();
			CSUtils.shareFile(this, currentMsg.getContentURI(), type);

		}
		else if (item.getItemId() == R.id.action_call)
		{
			// Picks the number to dial: the social phone number for social contacts, otherwise a
			// non-empty SIP user name from CMMS data, otherwise the user part of the jid.
			PicoUtils.startCalling(this, SocialManager.getInstance().isSocialXmppContact(contact) ? SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID()) : contact.cmmsData != null && contact.cmmsData.sipUserName != null && !contact.cmmsData.sipUserName.equals("") ? contact.cmmsData.sipUserName : XMPPAdapter.getInstance().getNameFromJid(contact.getJID()));
			
		}
		else if (item.getItemId() == R.id.action_video_call)
		{
			PicoUtils.startCalling(this, SocialManager.getInstance().isSocialXmppContact(contact) ? SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID()) : contact.cmmsData != null && contact.cmmsData.sipUserName != null && !contact.cmmsData.sipUserName.equals("") ? contact.cmmsData.sipUserName : XMPPAdapter.getInstance().getNameFromJid(contact.getJID()), null, true, false, true);
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One message copies its bare body. Several produce one line per message, "[time, d/m/yyyy]
	 * sender: body", joined by newlines with none after the last line.
	 */
	private void copyText() {
		int selected = mla.getSelectedMessages().size();;
		if (selected == 0)
		{
			return;
		}
		
		String text = "";
		if (selected == 1)
		{
			text = mla.getSelectedMessages().get(0).body;
		}
		else
		{
			int count = 0;
			for (XMPPMessage message : mla.getSelectedMessages())
			{
				count++;
				text += "[" + getDateStr(message.createTime) + "] " +  getName(message) + ": " + message.body;
				if (count == selected)
				{
					continue;
				}
				text += "\n";
			}
		}
		
		PicoUtils.copyToClipBoard(text);
	}
	
	/**
	 * For group messages, the sender's jid is resolved from the message resource and named from
	 * the synced contacts, then the social contacts, then the jid's user part. For one-to-one
	 * messages, a name equal to the local jid becomes the "me" string.
	 */
	private String getName(XMPPMessage message)
	{
		String name = message.contactName;
		if (message.isGroupChat) {
			String number = XMPPAdapter.getInstance().getJidFromResource(message.contact);
			name = SyncContactsTable.getInstance().getNameByJid(number);
			if (name == null) {
				name = SocialContactsTable.getInstance().getNameByJid(number);
				if (name == null) {
					name = XMPPAdapter.getInstance().getNameFromJid(number);
				}
			}
		}else{
			if (name.contains("@") && name.equals(XMPPAdapter.getInstance().getLocalJid())) {
				name = getString(R.string.me);
			}
		}
		
		return name;
	}
	
	/**
	 * Formats the time, then adds day/month/year without leading zeros. Calendar months start at
	 * 0, so one is added.
	 */
	private String getDateStr(long createTime)
	{
		String result = "";
		Date date = new Date(createTime);
		result += GeneralUtils.getFormatedTime(this, date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		result += ", " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
		
		return result;
	}
	
	private String[] getParticipantsList()
	{
		List<String> list = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid);
		
		return list.toArray(new String[list.size()]); 
	}

	@Override
	public void onPause() {
		finishAudioPlayer();
		finishRecording(false);
		XMPPCallbackHandler.CurrentJid = null;
		if (mla != null)
		{
			mla.getPhotoLoader().pause();
			if (mla.getPhotoLoaderContact() != null) {
				mla.getPhotoLoaderContact().pause();
			}
		}
		
		stopLoationTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (contact != null)
		{
			setThreadTitle();
			XMPPCallbackHandler.CurrentJid = contact.jid;
			XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(contact.jid);
		}
		if (mla != null)
		{
			mla.getPhotoLoader().resume();
			if (mla.getPhotoLoaderContact() != null) {
				mla.getPhotoLoaderContact().resume();
			}
		}
		startLocationTimer();
		// On resume, the camera and record buttons are shown when content sharing is enabled and
		// the field is empty; otherwise the send button is shown.
		if (messageEt != null && messageEt.getText().toString().trim().equals("")
				&& CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable))
		{
			setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);
		}
		else
		{
			setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE,View.GONE);
		}
		super.onResume();
	}
	
	/**
	 * Waits 150 ms on a background thread, then refreshes the title, status and last-seen text on
	 * the UI thread.
	 */
	private void setThreadTitle() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
				}
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (contact != null)
						{
							setTitle(getName());
							setTitle();
							setLastSeenMsg();
						}
					}
				});
				
			}
		}).start();
	}
	
	private void setTitle() {
		setTitle(false);
	}
	
	/**
	 * Does nothing before initGui has found the status view. Groups list their participants' MUC
	 * names separated by ", ", with no trailing separator; three participants give "a, b, c". A
	 * phone-style contact that is not typing shows its number.
	 */
	private void setTitle(boolean isTyping) {
		if (status == null) { return; }
	
		if (contact.isGroup)
		{
			List<String> list = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid);
			int count = 0;
			String title = "";
			for (String number : list)
			{
				count++;
				title += XMPPAdapter.getInstance().getMucName(number);
				if (count < list.size())
				{
					title += ", ";
				}
			}
			setStatus(title);
		}
		else
		{
			if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && !isTyping)
			{
				setStatus(XMPPAdapter.getInstance().getNameFromJid(contact.getJID()));
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves selection mode first; only a second press reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mla.getSelectedMessages().isEmpty())
		{
			returnToOriginal();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves selection mode and restores the icon, status, title and normal menu. It then calls
	 * the list listener directly with newMessage false, which reloads the list and status without
	 * scrolling.
	 */
	private void returnToOriginal()
	{
		mla.clearSelectedMessages();
		menuState = false;
		setImage(true);
		status.setVisibility(View.VISIBLE);
		setTitle(getName());
		setMenu();
		messageListChangedListener.messageListChanged(contact.getJID(), false);
	}
	
	/**
	 * Groups get the fixed group picture. Contacts use a native or social photo according to their
	 * source, and a missing photo or one of at most one byte falls back to the default picture.
	 */
	private void setImage(boolean show) {
		if (show)
		{
			if (contact.isGroup)
			{
				setActionBarIcon(R.drawable.img_group_picture);
			}
			else
			{
				byte[] photo;
				if (SocialManager.getInstance().isSocialXmppContact(contact)) {
					if (SocialManager.getInstance().getPhotoIdType(contact) ==
							"NATIVE") {
						long nativeIdByJid =
								SyncContactsTable.getInstance().getNAtivePhotoId(contact.jid);
						photo = NativeContactAdapter.getInstance()
								.getPhotobyId(nativeIdByJid);
					} else {
						photo = SocialContactsTable.getInstance()
								.getPhotoByJid(contact.jid);
					}
				} else {
					long nativeId = SyncContactsTable.getInstance().getNAtivePhotoId(contact.jid);
					photo = NativeContactAdapter.getInstance().getPhotobyId(nativeId);
				}
				
				if (photo == null || photo.length <= 1)
				{
					setActionBarIcon(R.drawable.default_contact_list_picture);
				}
				else
				{
					setActionBarIcon(photo);
				}
			}
		}
		else
		{
			setActionBarIconGone();
		}
	}
	
	/**
	 * Queries the server's last-activity record off the UI thread; any failure leaves lastActivity
	 * null. In phone style no query is made.
	 */
	private class LastSeenTask extends AsyncTask<Void, Void, Void> {
		private LastActivity lastActivity;
		
		@Override
		protected Void doInBackground(Void... v) {
			if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			{
				try
				{
					lastActivity = XMPPAdapter.getInstance().getLastActivity(contact.getJID());
				}
				catch (Throwable e)
				{
					
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (lastActivity != null)
			{
				// The idle time is in seconds, so an idle time of 120 gives now minus 120000 ms.
				// The value is stored and shown only if it is newer than the one already stored.
				long lastSeen = System.currentTimeMillis() - (lastActivity.getIdleTime() * 1000);
				if (lastSeen > XMPPContactsTable.getInstance().getLastSeen(contact.getJID()))
				{
					XMPPContactsTable.getInstance().setLastSeen(contact.getJID(), lastSeen);
					setLastSeenMsg();
				}
			}
		}
	}
	
	/**
	 * Shows nothing in phone style or for groups. A stored value of 0 means unknown, so the status
	 * is left as it is.
	 */
	private void setLastSeenMsg() {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			return;
		}
		
		if (contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			return;
		}
		long lastSeen = XMPPContactsTable.getInstance().getLastSeen(contact.getJID());
		
		if (lastSeen == 0)
		{
			return;
		}
		Date date = new Date(lastSeen);
		
		// The day is matched by comparing formatted date strings. "Yesterday" is computed as now
		// minus exactly 24 hours, so a last-seen time with yesterday's formatted date gets the
		// yesterday text and the hour.
		String today = GeneralUtils.getCurrentDate(this, new Date(System.currentTimeMillis()), getString(R.string.date_format)).toString();
		String yesterday = GeneralUtils.getCurrentDate(this, new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)), getString(R.string.date_format)).toString();
		String lastSeenString = GeneralUtils.getCurrentDate(this, date, getString(R.string.date_format)).toString();
		String lastSeenHour = GeneralUtils.getFormatedTime(this, date);
		
		String popup;
		if (lastSeenString.equals(today))
		{
			popup = getString(R.string.last_seen_today_msg) + " " + lastSeenHour;
		}
		else if (lastSeenString.equals(yesterday))
		{
			popup = getString(R.string.last_seen_yesterday_msg) + " " + lastSeenHour;
		}
		else
		{
			popup = getString(R.string.last_seen_old_msg) + " " + lastSeenString + ", " + lastSeenHour;
		}
		
		setStatus(popup);
	}
	
	private void setTitle(String text) {
		PicoUtils.fitTextView(title, text, 13);
	}
	
	private void setStatus(String text) {
		PicoUtils.fitTextView(status, text, 25);
	}
	
	/**
	 * Each choice opens its own screen. Location and vCard wait for a result (LOCATION and 233),
	 * while the other choices open screens that handle sending themselves.
	 */
	private void openAttachedPopupMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				if (item.getItemId() == R.id.attach_image)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE",ContentType.IMAGE.toString());
					startActivity(intent);
					return true;
				}
				else if (item.getItemId() == R.id.attach_location)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, MapsActivity.class);
					intent.putExtra("path", CSUtils.getPathSent(XMPPConversationActivity.this, ContentType.IMAGE));
					startActivityForResult(intent, LOCATION);
					return true;
				}
				else if (item.getItemId() == R.id.attach_audio)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE",ContentType.AUDIO.toString());
					startActivity(intent);
					return true;
				}
				else if (item.getItemId() == R.id.attach_video)
				{
					// Without the camera permission the click is consumed and nothing opens.
					if(!PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA)) {
						return true;
					}
					
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE",ContentType.VIDEO.toString());
					startActivity(intent);
					return true;
				}
				else if (item.getItemId() == R.id.attach_draw)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, DrawingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					startActivity(intent);
					return true;
				}				
				else if (item.getItemId() == R.id.attach_video_recording)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID,contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE",ContentType.VIDEO_RECORDING.toString());
					startActivity(intent);
					return true;
				}
				else if (item.getItemId() == R.id.attach_vcard)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, ContactListStandAloneActivity.class);
					intent.putExtra("contact_result_type", ContactListFragment.ResultType.CONTACT_ID);
					intent.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString());
					startActivityForResult(intent, 233);
				}
				return false;
			}
		});
		popupMenu.inflate(R.menu.xmpp_attached_menu);	
		LayoutManager.menuParser(popupMenu.getMenu(), R.menu.xmpp_attached_menu);
		popupMenu.show();
		
		// Items are hidden after show(), by position 0 to 6, so the order in xmpp_attached_menu
		// must stay image, audio, video, location, draw, video library, vCard. Location depends on
		// the location permission, and every other item on storage.
		boolean isStorageEnabled = PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE);
		boolean isLocationEnabled = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
		
		// Image showing
		if (!PicoUtils.getStringBoolean(R.string.content_sharing_image_enable) || !isStorageEnabled) {
			popupMenu.getMenu().getItem(0).setVisible(false);
		}
		
		// Audio Sending
		if (!PicoUtils.getStringBoolean(R.string.content_sharing_audio_enable) || !isStorageEnabled) {
			popupMenu.getMenu().getItem(1).setVisible(false);
		}
		
		//Video Sending
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_video_enable) || !isStorageEnabled) {
			popupMenu.getMenu().getItem(2).setVisible(false);
		}
		
		//Location Sending
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_location_enable) || !isLocationEnabled) {
			popupMenu.getMenu().getItem(3).setVisible(false);
		}
		
		//Drawing Sending
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_draw_enable) || !isStorageEnabled) {
			popupMenu.getMenu().getItem(4).setVisible(false);
		}
		
		//Video Library Sending
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_video_lib_enable) || !isStorageEnabled)	{
			popupMenu.getMenu().getItem(5).setVisible(false);
		}
		
		//vCard Attachment support
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_vcard_enable) || !isStorageEnabled)	{
			popupMenu.getMenu().getItem(6).setVisible(false);
		}
	}
	
	/**
	 * Hiding the panel also resets currentPlayingRecord. Showing it wires the controls. A message
	 * other than the loaded one stops the old player and starts a new one if its file exists, or
	 * hides the panel if it does not. The same message resumes the existing player.
	 */
	private void setAudioLayout(final XMPPMessage message, boolean show)
	{
		final LinearLayout layout = (LinearLayout) findViewById(R.id.conversation_audio_layout);
		if (show)
		{
			//set the play/pause button
			final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
			// The icon is chosen from the state before startPlaying is called, and the adapter
			// then receives the state after the call.
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (audioPlayer != null)
					{
						if(audioPlayer.isPlaying()) {
							btn.setImageResource(R.drawable.btn_play);
						} else {
							btn.setImageResource(R.drawable.btn_pause);
						}
						audioPlayer.startPlaying();
						mla.setPlayingAudioMessageId(currentPlayingRecord, audioPlayer.isPlaying());
					}
				}
			});


			
			ImageView imageView = (ImageView) findViewById(R.id.audio_cancle);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Closing the panel also clears the playing highlight in the list.
					layout.setVisibility(View.GONE);
					mla.setPlayingAudioMessageId(-1, false);
					finishAudioPlayer();
				}
			});



			final TextView timeTv = (TextView) findViewById(R.id.audio_duration_text);
			final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
			

			CSAudioPlayer.AudioPlayerCallBack callback = new CSAudioPlayer.AudioPlayerCallBack() {
				
				@Override
				public void onUpdate(final MediaPlayer mp) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Updating progress bar
							try
							{
								
								// Positions are in milliseconds and the label takes whole seconds;
								// 65400 ms becomes 65. Errors are ignored, since the player may
								// already be released.
								int currentDuration = mp.getCurrentPosition();
								seekBar.setProgress(currentDuration);
								String statusText = CSUtils.getRecordingTimerStr(currentDuration / 1000);
								timeTv.setText(statusText);
							} 
							catch (Throwable e)
							{
								
							}
						}
					});
				}
				
				@Override
				public void onSeekUpdate(final int progress) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							try
							{
								String statusText = CSUtils.getRecordingTimerStr(progress / 1000);
								timeTv.setText(statusText);
							} 
							catch (Throwable e)
							{
								
							}
						}
					});
					
				}
				
				@Override
				public void onCompletion() {
					btn.setImageResource(R.drawable.btn_play);
					mla.setPlayingAudioMessageId(currentPlayingRecord, false);
					
				}
			};
			
			// Compared before any change, so a different message or a -1 start counts as a new
			// record.
			boolean newRecord = currentPlayingRecord != message.recordId;
			if (audioPlayer != null && newRecord)
			{
				audioPlayer.stopPlaying();
			}
			if (newRecord)
			{
				CSObject attachedMessage = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
				if (CSUtils.isUriExists(attachedMessage.getContentURI(), attachedMessage.type)) {
					audioPlayer = new CSAudioPlayer(this, attachedMessage.getContentURI(),message.recordId, callback);
					audioPlayer.setSeekBar(seekBar);
					audioPlayer.startPlaying();
					currentPlayingRecord = message.recordId;
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
			else
			{
				if (audioPlayer != null)
				{
					audioPlayer.startPlaying();
				}
				else
				{
					// Nothing is loaded, so the id is reset.
					currentPlayingRecord = -1;
				}
			}
			
			boolean isPlaying = false;
			if (audioPlayer != null && audioPlayer.isPlaying())
			{
				isPlaying = true;
			}
			
			if(isPlaying){
				btn.setImageResource(R.drawable.btn_pause);
			} else {
				btn.setImageResource(R.drawable.btn_play);
			}
			mla.setPlayingAudioMessageId(message.recordId, isPlaying);
		}
		else
		{
			currentPlayingRecord = -1;
			layout.setVisibility(View.GONE);
		}
	}
	

	
	/**
	 * Stops playback, drops the player and hides the panel. It is a no-op when nothing is playing.
	 */
	private void finishAudioPlayer() {
		// kill audio player
		if (audioPlayer != null) {
			audioPlayer.stopPlaying();
			audioPlayer = null;
			((LinearLayout) findViewById(R.id.conversation_audio_layout)).setVisibility(View.GONE);
		}
	}
	
	private String getName() {
		return contact.getName();
	}


	
	/**
	 * The first value goes to whichever send control the use_chat_send_btn_image_view flag
	 * selects, while the other is hidden. The record button stays hidden unless recording is
	 * enabled. Before initGui has run, for example while the picker is open, the views are null
	 * and the error is only logged.
	 */
	private void setMsgSendBtnAndImageSharingImgVisibility(int setMsgVisibility, int setImageSharingImgVisibility, int setRecordSharingImgVisibility) {
		try {
			if (PicoUtils.getStringBoolean(R.string.use_chat_send_btn_image_view)) {
				
				btnSend.setVisibility(View.GONE);
				btnSendIV.setVisibility(setMsgVisibility);

				
			} else {
				
				btnSend.setVisibility(setMsgVisibility);
				btnSendIV.setVisibility(View.GONE);
			}
			imgCamera.setVisibility(setImageSharingImgVisibility);
			if (PicoUtils.getStringBoolean(R.string.content_sharing_record_enable)) {
				record.setVisibility(setRecordSharingImgVisibility);
			} else {
				record.setVisibility(View.GONE);
			}
		} catch (Throwable e) {
			Log.d(TAG, "setMsgSendBtnAndImageSharingImgVisibility error: " + e.getMessage());
		}
	}
	
	/**
	 * Registered once in onCreate and removed in onDestroy.
	 */
	BroadcastReceiver broadCastReceiver;
	
	public void registerLocationBroadcastReceiver() {
		if(broadCastReceiver == null){
			broadCastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("aaa", "onReceive");
					Uri bitmapUri = intent.getParcelableExtra("bitmapUri");
					double lat = intent.getDoubleExtra("lat", 0);
					double lon = intent.getDoubleExtra("lon", 0);
					CSUtils.sendLocation(XMPPConversationActivity.this, bitmapUri, lat, lon, contact.getJID());
				}
			};
			IntentFilter locationFilter = new IntentFilter("android.intent.action.mvlocation");
			// Registered as not exported, so other apps cannot deliver this action to it (below
			// API 33 through the app's own signature permission).
			ContextCompat.registerReceiver(this, broadCastReceiver, locationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	/**
	 * Unregisters the location receiver only when one was created.
	 */
	public void unregisterLocationBroadcastReceiver()	{
		if(broadCastReceiver!=null)	{
			unregisterReceiver(broadCastReceiver);
		}
	}
	
	/**
	 * The position of the checked radio button selects one of three configured durations, which go
	 * to setMute. If nothing is checked, the index is -1 and the dialog just closes.
	 */
	private void showRadioButtonDialog()	{
		final Dialog dialog = new Dialog(this); 
		dialog.setContentView(R.layout.mute_popup_selection);  
		dialog.setCancelable(true);
		dialog.show();
		dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		Button confirm = (Button) dialog.findViewById(R.id.mute_button_confirm);
		Button cancel = (Button)dialog.findViewById(R.id.mute_button_cancel);
		final RadioGroup radioGr = (RadioGroup) dialog.findViewById(R.id.mute_radiogroup);
		confirm.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v) {
				int radioButtonID = radioGr.getCheckedRadioButtonId();
				View radioButton = radioGr.findViewById(radioButtonID);
				int idx = radioGr.indexOfChild(radioButton);
				switch(idx)	{
					case 0:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup1_duration)));
						break;
					case 1:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup2_duration)));
						break;
					case 2:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup3_duration)));
						break;	
				}
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});		
	}
	
	/**
	 * Runs only for the municipality conversation. Any previous timer is stopped first so only one
	 * polls, and the last known location is then refreshed every 5000 ms, starting at once, on the
	 * UI thread.
	 */
	private void startLocationTimer() {
		if (isMunicipality()) {
			stopLoationTimer();
			Log.d(TAG, "startLocationTimer");
			locationTimer = new Timer();
			locationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "update location");
							ACLocationManager.updateLastKnownLocation(XMPPConversationActivity.this);
						}
					});
				}
			}, 0, 5000);
		}
	}
	
	private void stopLoationTimer() {
		Log.d(TAG, "stopLoationTimer");
		if (locationTimer != null) {
			locationTimer.cancel();
			locationTimer.purge();
			locationTimer = null;
		}
	}
	
	/**
	 * True only when a municipality jid is configured and matches the open contact.
	 */
	private boolean isMunicipality() {
		String municipalityJid = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.NOTIFEYE_MUNOCOPALITY);
		return  municipalityJid != null && contact != null && contact.getJID().equals(municipalityJid);
	}
	
	/**
	 * Gates sending, attaching, recording and forwarding. Other contacts always pass, but the
	 * municipality chat requires location services to be on and a known location, and otherwise
	 * shows a toast and returns false.
	 */
	private boolean isLocationValid() {
		if (isMunicipality()) {
			if (!ACLocationManager.isLocationEnabled()) {
				GUIUtils.createToast(this, getString(R.string.notifeye_location_disalbed));
				Log.d(TAG, "location is off");
				return false;
			} 
			
			if (ACLocationManager.getLastKnownLocation() == null) {
				GUIUtils.createToast(this, getString(R.string.notifeye_location_error));
				Log.d(TAG, "can not get location");
				return false;
			}
		}
		
		return true;
	}

}
