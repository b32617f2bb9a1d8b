/*
 * Builds a contact details screen for one person described by up to three sources: an XMPP roster
 * entry found by jid, a synced address book contact found by numeric id, or a social contact found
 * by social id, all read from the launching Intent in onCreate. Subclasses call initContactInfo
 * after onCreate. It resolves those sources, wires the call, video, chat, invite and favorite
 * controls, shows or hides them, and fills in the name, picture, title and web link from whichever
 * source is set. Calls and chats take their target from getPhone or the jid, and xmppEnable,
 * socialEnable and nativeEnable just test which contact field is non-null. The options menu offers
 * edit, re-request, unsubscribe and add-contact actions based on the same tests, and the listeners
 * registered in onCreate are removed in onDestroy.
 */
package com.oblezo.android.pico.upc;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides all the components of singleContact Details.
 */
public abstract class BaseDetailsActivity extends
		BaseToolbarActivity {

	public static final String TAG = "BaseDetailsActivity";


	/**
	 * Intent extra key holding the synced contact id as a decimal string; initContactInfo parses
	 * it with Long.valueOf, and the EDIT action sends it back in the same string form.
	 */
	public static final String CONTACT_ID = "CONTACT_ID";
	
	/**
	 * Intent extra key for the social contact id; when it is present, initContactInfo uses it and
	 * does not consult the jid or the contact id at all.
	 */
	public static final String CONTACT_SOCIAL_ID = "CONTACT_SOCIAL_ID";
	
	/**
	 * Width and height in pixels passed to GUIUtils.resizeBitmapFromByte by showContactImage.
	 */
	public final int PICTURE_SIZE = 80;

	/**
	 * Send a request for authorize from XMPP contacts
	 */
	public static final int XMPP_REQUEST = 1116;
	/**
	 * Unsubscribe XMPP contacts from our group
	 */
	public static final int XMPP_UNSUBSCRIBE = 1117;
	
	/**
	 * Menu item id that opens AddContactActivity on the current native contact;
	 * onCreateOptionsMenu adds it only when nativeEnable is true.
	 */
	public static final int EDIT = 1115;

	/**
	 * Dialog for start calling
	 */

	public static final int DIALOG_SELECT_PHONE_NUMBER_CALL = 10;

	/**
	 * Dialog for start sending sms
	 */

	public static final int DIALOG_SELECT_PHONE_NUMBER_SMS = 20;

	/**
	 * CREATE, ADD and ADD_NATIVE_CONTACT are menu item ids handled in onOptionsItemSelected, each
	 * using recentsPhoneNumber.
	 */
	public static final int CREATE = 1118;
	
	public static final int ADD = 1119;
	
	/**
	 * Intent extra key that carries recentsPhoneNumber to AddContactActivity.
	 */
	public static final String NUMBER = "NUMBER";
	
	public static final int ADD_NATIVE_CONTACT = 1120;
	
	
	/**
	 * Roster jid of the contact; initContactInfo may replace it with the jid stored for a synced
	 * contact id.
	 */
	protected String jid = "";
	protected String contactId = "";
	/**
	 * Emails of the synced contact, loaded only when invites are enabled and no XMPP or social
	 * contact is set; the email invite button is shown only when this list is non-empty.
	 */
	protected List<SyncEmailsTable.SyncEmail> emails = null;
	
	protected String socialId;


	/**
	 * Keep pointer to differnet instance of object about that contact
	 */
	protected XMPPContact xmppContact;
	/**
	 * Synced address book contact; when set, its name, picture, title and web link are shown ahead
	 * of the XMPP entry's data.
	 */
	protected SyncContact contact;
	/**
	 * Social contact, looked up only when the Intent carried a social id.
	 */
	protected SocialContactDB socialContact;
	
	/** favorite button */
	protected ImageView favoriteBtn;
	
	/**
	 * Number the screen was opened for from recents; getPhone prefers it over every contact
	 * number, and the add-contact menu items pass it on.
	 */
	public String recentsPhoneNumber = null;
	
	/**
	 * Registered with the XMPP roster in onCreate; it hops to the UI thread through handler before
	 * checking whether this screen's jid is among the changed ones.
	 */
	protected final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {

		public void contactsChanged(final List<String> changedJids) {
			handler.post(new Runnable() {
				public void run() {
					if (xmppEnable() && changedJids.contains(jid)) {
					}
				}
			});
		}
	};
	/**
	 * Kept so the unsubscribe flow can rebuild the screen with the same favorite-button setting.
	 */
	private boolean showFavoriteButton;

	

	/**
	 * Registered for synced contact changes in onCreate; it posts to the UI thread only when
	 * handler is non-null.
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
		@Override
		public void contactsChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						
					}
				});
			}
		}
	};
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AndroidAdapter gets the application context only if it has none yet; onCreateOptionsMenu
		// later reads strings through AndroidAdapter.getContext.
		if (AndroidAdapter.getContext() == null) {
			AndroidAdapter.init(getApplicationContext(), false);
		}
		// JID is a key from the superclass hierarchy; any of the three extras may be null, and
		// initContactInfo picks the source from the ones that are set.
		jid = getIntent().getStringExtra(JID);
		contactId = getIntent().getStringExtra(CONTACT_ID);
		socialId = getIntent().getStringExtra(CONTACT_SOCIAL_ID);
		// Paired with the unregister calls in onDestroy.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
	}
	



	/**
	 * The layout must already be set, because every view looked up here is used without a null
	 * check. unsubscribe calls this again to refresh the screen after removing a contact.
	 */
	public void initContactInfo(boolean showFavoriteButton) {
		this.showFavoriteButton = showFavoriteButton;
		
		if (socialId == null) {
			// -1 marks an id that is null or not numeric, since Long.valueOf throws on both and
			// the catch leaves the sentinel; for example "42" gives 42, while null or "abc" stays
			// -1.
			long contactIdL = -1;
			try {
				contactIdL = Long.valueOf(contactId);
			} catch (Throwable e) {
				
			}
			// A jid takes precedence over the contact id; a jid the roster does not know closes
			// the screen and returns before any view is touched.
			if (jid != null && !jid.equals("")) {
				xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
				if (xmppContact == null) {
					finish();
					return;
				}
				contact = SyncContactsTable.getInstance().getContactByJid(jid);
			}
			else if (contactIdL != -1) {
				// With only an id, both the synced contact and its stored jid are looked up, so
				// the same person can also end up with an XMPP entry.
				contact = SyncContactsTable.getInstance().getContactById(contactIdL);
				jid = SyncContactsTable.getInstance().getJid(contactIdL);
				xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
			}
		}
		else {
			socialContact = SocialContactsTable.getInstance().getContactBysocialId(socialId);
		}
		
		TextView companyTv = (TextView) findViewById(R.id.company_tv);
		TextView webTv = (TextView) findViewById(R.id.web_tv);
		TextView contactNameEt = (TextView) findViewById(R.id.contact_name_et);
		ImageView contactPictureIv = (ImageView) findViewById(R.id.contact_picture_iv);
	

		// Image view that start call
		ImageView freeCallBtn = (ImageView) findViewById(R.id.free_call_btn);
		freeCallBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startCalling(false);
				
			}
		});

		//regular call button
		Button freeCallBtnButton = (Button) findViewById(R.id.free_call_btn_button);
		freeCallBtnButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startCalling(false);
				
			}
		});

		// Button that starts chat
		Button startChatBtn = (Button) findViewById(R.id.contact_details_chat_button);
		startChatBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startChat();
			}
		});
		ImageView startChatBtnIv = (ImageView) findViewById(R.id.contact_details_chat);
		startChatBtnIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startChat();
			}
		});

		// Chat is offered when a linked contact exists or in phone mode, but only while the XMPP
		// UI is enabled; a string resource picks the icon or the button variant, and the other one
		// is hidden in both cases.
		boolean enableChat = (socialEnable() || xmppEnable() || isPhoneMode()) && XMPPAdapter.isUIEnabled();
		
		if (PicoUtils.getStringBoolean(R.string.use_imageviwe_chat_contact_details)) {
			startChatBtn.setVisibility(View.GONE);
			if (enableChat) {
				startChatBtnIv.setVisibility(View.VISIBLE);
			}
			else {
				startChatBtnIv.setVisibility(View.GONE);
			}
		}
		else {
			if (enableChat ) {
				startChatBtn.setVisibility(View.VISIBLE);
			}
			else {
				startChatBtn.setVisibility(View.GONE);
			}
			startChatBtnIv.setVisibility(View.GONE);
		}

		TextView inviteTv = (TextView) findViewById(R.id.invite_tv);
		// Invites target plain address book contacts, so emails are loaded only when there is no
		// XMPP or social link; otherwise the invite label is hidden.
		if (contact != null && PicoUtils.getStringBoolean(R.string.enable_invite_contact_details) && !xmppEnable() && !socialEnable()) {
			emails = contact.getEmails();
		} else {
			inviteTv.setVisibility(View.GONE);
		}

		Button inviteViaEmailBtn = (Button) findViewById(R.id.email_btn);
		// Sends an invite to the first email only; this button is made visible only when emails
		// holds at least one entry.
		inviteViaEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> emailsList = new ArrayList<String>();
				emailsList.add(emails.get(0).email);
				ViralDistributionHandler.getInstance().sendEmail(emailsList);
				
			}
		});

		Button inviteViaSmsBtn = (Button) findViewById(R.id.sms_btn);
		// Invites the contact's first phone number by SMS, and does nothing when there is no
		// synced contact or it has no phone.
		inviteViaSmsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact != null && !contact.getPhones().isEmpty()) {
					List<String> numbers = new ArrayList<String>();
					numbers.add(((SyncPhonesTable.SyncPhone) contact.getPhones().get(0)).getNumber());
					ViralDistributionHandler.getInstance().sendSMS(numbers);
					}
				}
			
		});
		// The invite buttons appear only on ContactDetailsActivity, under the same conditions that
		// load emails; SMS is shown even when the contact has no phone, in which case its click
		// does nothing.
		boolean enableDistrubution = (this instanceof ContactDetailsActivity) && PicoUtils.getStringBoolean(R.string.enable_invite_contact_details) && !xmppEnable() && !socialEnable();
		if (enableDistrubution) {
			if (emails != null && !emails.isEmpty()) {
				inviteViaEmailBtn.setVisibility(View.VISIBLE);
			}
			else {
				inviteViaEmailBtn.setVisibility(View.GONE);
			}
			inviteViaSmsBtn.setVisibility(View.VISIBLE);
		}
		else {
			inviteViaEmailBtn.setVisibility(View.GONE);
			inviteViaSmsBtn.setVisibility(View.GONE);
		}


		favoriteBtn = (ImageView) findViewById(R.id.favorite_btn);
		// Flips the favorite flag in memory, in the device address book and in the sync manager,
		// then refreshes the icon; setFavoriteImage, called later in this method, hides the button
		// when there is no native contact.
		favoriteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// switch the favorite
				final boolean favorite = !contact.favorite;
				contact.favorite = favorite;
				NativeContactAdapter.getInstance().setFavoriteEnabled(
						contact.id, contact.favorite);
				SyncContactManager.getInstance().setFavorite(contact.id,
						contact.favorite);
				setFavoriteImage();
			}
		});
		// INVISIBLE keeps the button's space reserved in the layout; setFavoriteImage below can
		// still change it to GONE.
		if (showFavoriteButton) {
			favoriteBtn.setVisibility(View.VISIBLE);
		} else {
			favoriteBtn.setVisibility(View.INVISIBLE);
		}

		LinearLayout distrebutionLayout = (LinearLayout) findViewById(R.id.distrebution_layout);
		
		if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			

		} 

		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.call_msg_buttons_layout);
		// When this resource flag is on, a phone-only contact on ContactDetailsActivity loses the
		// whole call and message row.
		if (PicoUtils.getStringBoolean(R.string.enable_invite_only_non_contact_details) && 
				!xmppEnable() && !socialEnable() && this instanceof ContactDetailsActivity) {
			buttonsLayout.setVisibility(View.GONE);
		}
		ImageView videoCallBtn = (ImageView) findViewById(R.id.video_call_btn);
		// Video calling follows an extended boolean preference, and only its TRUE value shows the
		// button.
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
			videoCallBtn.setVisibility(View.VISIBLE);
		} else {
			videoCallBtn.setVisibility(View.GONE);
		}
		videoCallBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startCalling(true /* videoCall */);
			}
		});

		TextView tf = (TextView) findViewById(R.id.free_service_tf);
		// && binds tighter than ||, so the label is hidden when neither XMPP nor social is set,
		// when XMPP is off in resources, or in phone mode.
		if (!socialEnable() && !xmppEnable() || !PicoUtils.getStringBoolean(R.string.xmpp_enable) || isPhoneMode()) {
			tf.setVisibility(View.GONE);
		} else {
			tf.setVisibility(View.VISIBLE);
		}
		
		// Runs after the visibility set above, so its GONE decision is the one that sticks.
		setFavoriteImage();
		
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && this instanceof ContactDetailsActivity) {
			findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		}
		// Name and picture come from the first source set, checked in the order native, XMPP,
		// social; the last branch covers a number with no known contact.
		if (nativeEnable()) {
			Log.d(TAG, "contact.displayName " + contact.displayName);
			// UI
				contactNameEt.setText(contact.displayName);
				// A photo of one byte or less is treated as absent, and the bundled default
				// picture is used.
				if (contact.getPhoto() != null && contact.getPhoto().length > 1) {
					showContactImage(contactPictureIv, contact.getPhoto());
				} else { // load default image
					showContactImage(contactPictureIv, GUIUtils
							.convertBitmapToByteArray(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.default_contact_info)));
				}

				// The title joins job and company, e.g. job "Driver" and company "City Bus" give
				// "Driver, City Bus"; when one of them is empty only the other is shown.
				boolean enableCompany = contact.company != null
						&& !contact.company.equals("");
				boolean enableJob = contact.job != null
						&& !contact.job.equals("");

				if (enableCompany || enableJob) {
					String title = "";
					if (enableCompany && enableJob) {
						title = contact.job + ", " + contact.company;
					} else if (enableJob) {
						title = contact.job;
					} else {
						title = contact.company;
					}
					companyTv.setText(title);
					companyTv.setVisibility(View.VISIBLE);
				} else {
					companyTv.setVisibility(View.GONE);
				}

				if (contact.web != null && !contact.web.equals("")) {
					// The whole web address becomes one clickable span; LinkMovementMethod is what
					// lets the span receive taps.
					SpannableString spannableString = new SpannableString(contact.web);
					webTv.setMovementMethod(LinkMovementMethod.getInstance());

					ClickableSpan clickSpan = new ClickableSpan() {
						
						@Override
						public void onClick(View widget) {
							Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(fixUrl(contact.web)));
							startActivity(viewIntent);
						}
						
						@Override
						public void updateDrawState(TextPaint ds) {
							// Draws the link in the company color and underlined, instead of the
							// theme's default link style.
							ds.setColor(getResources().getColor(R.color.contact_details_company_color));
							ds.setUnderlineText(true);
						}
					};
					spannableString.setSpan(clickSpan, 0, contact.web.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					webTv.setText(spannableString, TextView.BufferType.SPANNABLE);
					webTv.setVisibility(View.VISIBLE);
				} else {
					webTv.setVisibility(View.GONE);
				}
		} else if (xmppEnable()) {
			Log.d(TAG, "xmppContact.getName() " + xmppContact.getName());
			contactNameEt.setText(xmppContact.getName());
			byte[] xmppImage = xmppContact.getImageByte();
			// Without a usable XMPP picture, the image view keeps whatever it showed before.
			if (xmppImage != null && xmppImage.length > 1) {
				showContactImage(contactPictureIv, xmppImage);
			}
			
			companyTv.setVisibility(View.GONE);
			webTv.setVisibility(View.GONE);
		} else if (socialEnable()) {
			Log.d(TAG, "socialContact.getName() " + socialContact.getName());
			companyTv.setVisibility(View.GONE);
			contactNameEt.setText(socialContact.getName());
			webTv.setVisibility(View.GONE);
		} else {
			showContactImage(contactPictureIv, GUIUtils.convertBitmapToByteArray(BitmapFactory.decodeResource(getResources(),R.drawable.default_contact_info)));
			contactNameEt.setText(getString(R.string.unknown_number));
			companyTv.setVisibility(View.GONE);
			webTv.setVisibility(View.GONE);
		}
	}

	private void startChat() {
		// The conversation jid is the social contact's XMPP user name, else the roster jid, else a
		// jid built from the contact's phone number; with no number the method returns without
		// opening anything.
		Intent chatActivity = new Intent(this, XMPPConversationActivity.class);
		final Bundle bundle = new Bundle();
		String n = "";
		if (!socialEnable()) {
			if (xmppContact != null) {
				n = xmppContact.getJID();
			} else {
				// false skips the E.164 conversion, because this number is only used to build a
				// jid.
				String number = getPhone(false);
				if (number == null) {
					return;
				}
				n = BaseSyncContacts.getJidForPhoneNumber(number);
			}
		} else {
			n = socialContact.xmppUsername;
		}
		bundle.putString(JID, n);
		
		chatActivity.putExtras(bundle);
		startActivity(chatActivity);
	}
	
	
	

	private void startCalling(boolean videoCall) {
		// A resource flag decides whether getPhone converts the number to E.164; a null number
		// cancels the call silently, and videoCall is passed straight through.
		String phone = getPhone(PicoUtils.getStringBoolean(R.string.disable_call_e164_from_free_call));
		if (phone == null) {
			return;
		}
		PicoUtils.startCalling(BaseDetailsActivity.this, phone, null, true, false, videoCall);
	}

	/**
	 * Calculate the phone or sip number according to contact status
	 */
	private String getPhone(boolean e164) {
		// The number is chosen in this order: a number from recents, then the XMPP contact's SIP
		// user name, then the name part of its jid, then the native contact's first phone. Social
		// contacts use their SIP user name. The method returns null only when there is no native
		// contact or it has no phones.
		String phone = null;
		// Set when the SIP user name is used, so that value is returned unchanged even when e164
		// is requested.
		boolean e164Added = false;
		if (recentsPhoneNumber != null && !recentsPhoneNumber.equals("")) {
			phone = recentsPhoneNumber;
		} else if (!socialEnable()) {
			if (xmppContact != null && xmppContact.jid != null && !xmppContact.jid.equals("")) {
				if (xmppContact.cmmsData != null && xmppContact.cmmsData.sipUserName != null
						&& !xmppContact.cmmsData.sipUserName.equals("")) {
					phone = xmppContact.cmmsData.sipUserName;
					e164Added = true;
				} else {
					phone = XMPPAdapter.getInstance().getNameFromJid(xmppContact.jid);
				}
			} else {
				// get the 1st phone.
				if (contact == null || contact.getPhones().size() == 0) {
					return null;
				}
				phone = ((SyncPhonesTable.SyncPhone) contact.getPhones().get(0)).getNumber();
			}
		} else {
			phone = socialContact.sipUsername;
		}
		// Example: with e164 true and a recents number, fixNumber may rewrite it in E.164 form;
		// with a SIP user name the step is skipped.
		if (e164 && !e164Added) {
			phone = fixNumber(phone);
		}
		return phone;
	}

	
	private void showContactImage(ImageView imageView, byte[] buf) {
		Log.d(TAG, "showContactImage");
		// On API 14 and later, a large photo of the synced contact replaces the given bytes when
		// one exists, so the passed buffer, including the default picture, is only a fallback.
		if (Build.VERSION.SDK_INT >= 14) {
			if (contact != null) {
				byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
				if (largePhoto != null) {
					buf = largePhoto;
				}
			}
		}
		Drawable image = GUIUtils.resizeBitmapFromByte(buf, PICTURE_SIZE, PICTURE_SIZE);
		// The image is scaled to a PICTURE_SIZE square first and only then cropped round, when the
		// resource flag asks for it.
		if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
			image = GUIUtils.convertBitmapToDrawable(this, GUIUtils.getCroppedDrawable(image));
		}
		imageView.setImageDrawable(image);
	}

	/**
	 * Indication if xmpp is enable from invocation data
	 */
	protected boolean xmppEnable() {
		// xmppContact is set only by initContactInfo, after a roster lookup.
		return xmppContact != null;
	}
	
	protected boolean socialEnable() {
		return socialContact != null;
	}

	/**
	 * Indication if native contact is enable from invocation data
	 */
	protected boolean nativeEnable() {
		return contact != null;
	};

	@Override
	protected void onDestroy() {
		// Undoes both registrations from onCreate before the superclass teardown.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
		super.onDestroy();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Edit needs a native contact, while re-request and unsubscribe need a roster entry and
		// are left out when cmms_enable is set.
		boolean cmmsEnabled = PicoUtils.getStringBoolean(R.string.cmms_enable);
		if (nativeEnable()) {
			menu.add(0, EDIT, 0, R.string.upc_edit_contact_title).setIcon(R.drawable.ic_menu_edit);
		}
		if (xmppEnable() && !cmmsEnabled) {
			menu.add(0, XMPP_REQUEST, 0, R.string.xmpp_request).setIcon(R.drawable.ic_menu_edit);
			menu.add(0, XMPP_UNSUBSCRIBE, 0, R.string.unsubscribe_contact_title).setIcon(R.drawable.ic_menu_edit);
		}
		
		
		// With the native add flag on, one add item is shown whatever the contact; otherwise
		// CREATE appears only for a recents number with no named contact that is neither the
		// anonymous label nor an unknown number.
		if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
			menu.add(0, ADD_NATIVE_CONTACT, 0, R.string.upc_add_contact_title).setIcon(R.drawable.ic_menu_save_to_contacts_mdpi);
			
		} else {
			if (contact != null && contact.displayName != null) {
			} else {
				if (recentsPhoneNumber != null && !recentsPhoneNumber.equals("")) {
					if (!recentsPhoneNumber.equals(AndroidAdapter.getContext().getString(R.string.contact__name_anonymous))
							&& !AddressBookUtils.isUnknownNumber(recentsPhoneNumber)) {
						menu.add(0, CREATE, 0, R.string.upc_add_contact_title).setIcon(R.drawable.ic_menu_save_to_contacts_mdpi);
					}

				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every case breaks to the same return, so the superclass also sees each selected item.
		switch (item.getItemId()) {
		
		case EDIT:
			Intent intentEdit = new Intent(this, AddContactActivity.class);
			intentEdit.putExtra("CAMARA", true);
			// The id goes out as a string, matching how initContactInfo reads CONTACT_ID.
			intentEdit.putExtra(CONTACT_ID, String.valueOf(contact.id));
			intentEdit.putExtra("IS_ADD", false); 
			startActivity(intentEdit);
			break;
		case XMPP_REQUEST:
			rerequest();
			break;
		case XMPP_UNSUBSCRIBE:
			unsubscribe();
			break;
		case CREATE:
			//in case there is no contact info create new contact on device
			Intent intentAdd = new Intent(this, AddContactActivity.class);
			intentAdd.putExtra("CAMARA", true);
			intentAdd.putExtra(NUMBER, recentsPhoneNumber);
			// IS_ADD true asks AddContactActivity to create a new contact from the number; ADD
			// below passes false to add the number to an existing one.
			intentAdd.putExtra("IS_ADD", true);
			startActivity(intentAdd);
			break;
		case ADD:
			//in case there is already contact info on device add a new phone to that contact
			Intent intentAdd2 = new Intent(this, AddContactActivity.class);
			intentAdd2.putExtra("CAMARA", true);
			intentAdd2.putExtra(NUMBER, recentsPhoneNumber);
			intentAdd2.putExtra("IS_ADD", false);
			startActivity(intentAdd2);
			break;
		case ADD_NATIVE_CONTACT:
			AddressBookUtils.addContactToContactList(this, recentsPhoneNumber);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** boolean to check if the contact has been edited */
	public static boolean contactEdited = false;

	@Override
	public void onResume() {
		// if we edited the contact
		if (contactEdited) {
			// The flag is static and so shared by all instances; the first details screen to
			// resume after it is set clears it and finishes.
			contactEdited = false;
			finish(); // just close activity
		}
		super.onResume();
	}
	
	private void setFavoriteImage() {
		// The icon is hidden when there is no native contact, when the favorite_native resource is
		// off, or when a social contact is set; otherwise its selected state mirrors
		// contact.favorite.
		if (!nativeEnable() || !PicoUtils.getStringBoolean(R.string.favorite_native) || socialEnable()) {
			favoriteBtn.setVisibility(View.GONE);
		}
		else {
			favoriteBtn.setSelected(contact.favorite);
		}
	}
	
	private void rerequest() {
		// The roster request runs on a new thread, keeping the call off the UI thread; its boolean
		// result goes to showXmppError.
		new Thread(new Runnable() {
			public void run() {
				final boolean result = XMPPAdapter.getInstance().addUser(jid, xmppContact.getName());
				showXmppError(result, R.string.connection_error_message);
			}
		}).start();

	}

	private void unsubscribe() {
		GUIUtils.areYouSurePopup(this, getString(R.string.unsubscribe_contact_title), getString(R.string.are_you_sure_you_want_to_unsubscribe_this_user)
				, new GUIUtils.ExecuteAreYouSure() {
					public void executeOnYes() {
						// Remove an unknown contact from the local DB and refresh
						new Thread(new Runnable() {
							public void run() {
								// Only a contact flagged unknown is removed from the local
								// database; the rebuild is then posted through handler, because
								// views must not be touched from this worker thread.
								final boolean needToRemoveDbUser = XMPPAdapter.getInstance().getContactRoster().getContact(jid).unknownContact;
								if (needToRemoveDbUser) {
									XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(jid);

									handler.post(new Runnable() {
										public void run() {
											initContactInfo(showFavoriteButton);
										}
									});
								}
							}
						}).start();
					};
					public void executeOnNo() {
					};
				}, getString(R.string.yes), getString(R.string.no));
	}

	private boolean isPhoneMode() {
		return PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
	}
	
	/**
	 * Subclasses implement this; fixNumber converts a number to E.164 only when it returns true
	 * and the call_e164_from_contact_detail resource is on.
	 */
	public abstract boolean isContactDetails(); 
	
	public String fixNumber(String number) {
		if (PicoUtils.getStringBoolean(R.string.call_e164_from_contact_detail) && isContactDetails()) {
			number = AddressBookUtils.ParseNumberToE164(number);
		}
		return number;
	}
	


	private String fixUrl(String url) {
		if (url.startsWith("http://")) {
			return url;
		}
		if (url.startsWith("https://")) {
			return url;
		}
		return "http://" + url;
		
		
	}
	
}
