/*
 * Shows a searchable list of XMPP roster contacts and acts on the user's choice, in modes read
 * from the launching intent. Without the "muc" extra, a tap on a contact ends the activity with
 * that contact's JID as the result. With it, the list is multi-select and the Done button runs
 * action(), which either returns the chosen JIDs ("muc_remove") or creates a room, invites them
 * and opens its conversation. The list is filled by updateContactListAdapterTask, which loads the
 * roster off the UI thread and rebuilds the adapter while keeping the current selection.
 * Contact-sync, roster and social listeners registered in onCreate rerun that task and are
 * unregistered in onDestroy.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment.ContactScreenType;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmppSearchContactsListActivity extends BaseLangFileActivity {


	/**
	 * JIDs passed in by the caller as "muc_arr", handed to every adapter built here.
	 */
	private String[] mucContacts;
	private ListView lv;
	private EditText searchEditText;
	private XMPPContactListAdapter listAdapter;
	/**
	 * True when the "muc" extra asks for multi-select. It decides between the Done-button flow and
	 * returning a single tapped contact.
	 */
	private boolean xmppRosterSelection;
	/**
	 * Only used with selection mode: makes Done return the chosen JIDs instead of creating a room.
	 */
	private boolean xmppRosterRemove;
	private String roomName;
	/**
	 * Result code for a chosen contact or for the JID list of remove mode. ON_TRANSFER replaces it
	 * for single taps when TRANSFER is set.
	 */
	public static final int ON_RESLUT = 222;
	public static final String WITH_GROUPS = "WITH_GROUPS";
	private boolean withGroups;
	private boolean transfer;
	public static final String TRANSFER = "TRANSFER";
	public static final String SHOW_NEW_PHONE = "SHOW_NEW_PHONE";
	public static final int ON_TRANSFER = 333;
	private boolean showNewPhone;
	/**
	 * Contacts made from typed phone numbers in selection mode. They are not in the roster, so
	 * each reload puts them back at the head of the list.
	 */
	private List<XMPPContact> mucsNoContacts = new ArrayList<XMPPContact>();
	/**
	 * Action-bar block that holds the Done button, shown only while at least one contact is
	 * selected.
	 */
	private LinearLayout layout_2;
	private TextView tvSubtitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contacts_list);
		// All mode flags default to off except SHOW_NEW_PHONE, which defaults to on.
		this.xmppRosterSelection = getIntent().getBooleanExtra("muc", false);
		this.xmppRosterRemove = getIntent().getBooleanExtra("muc_remove", false);
		this.withGroups = getIntent().getBooleanExtra(WITH_GROUPS, false);
		this.mucContacts = getIntent().getStringArrayExtra("muc_arr");
		this.roomName = getIntent().getStringExtra("roomName");
		this.transfer =  getIntent().getBooleanExtra(TRANSFER, false);
		this.showNewPhone = getIntent().getBooleanExtra(SHOW_NEW_PHONE,true);
		lv = (ListView) findViewById(R.id.listView1);
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		// Starts with an empty adapter and no list view, so search and empty-state code have an
		// adapter before the background load replaces it.
		this.listAdapter = new XMPPContactListAdapter(this, list, R.drawable.default_contact_list_picture, xmppRosterSelection, mucContacts, xmppRosterRemove,null);
		if(!xmppRosterSelection){
			listAdapter.setonCreateItemClickListener(listener);
		}	
		// Clears the static saved scroll position so setListPosition does not jump to a spot from
		// an earlier list.
		XMPPContactListAdapter.resetXmppListPosition();
		
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tv = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		this.layout_2 = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		this.tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		
		if(xmppRosterSelection){
			TextView tv_2 = (TextView) view.findViewById(R.id.xmpp_create_tv);
			tv_2.setText(getString(R.string.done));
			layout_2.setVisibility(View.GONE);
			tv_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					action();
					
				}
			});
			if(!xmppRosterRemove){
				Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
				intent.putExtra("roomName", roomName);
				setIntentClass(intent);
				tv.setText(getString(R.string.create_room));
			}else{
				tv.setText(getString(R.string.invite_to_room)); 
			}
			// The counter starts at zero; the SelectedContactsListener set in onPostExecute
			// updates it.
			tvSubtitle.setText("0 "+ getString(R.string.selected_title));
			
		}else{
			tvSubtitle.setVisibility(View.GONE);
			layout_2.setVisibility(View.GONE);
		}
		
		// This decides the final title and replaces the text set in the selection branch above;
		// for example, selection mode without transfer ends with the invite title.
		if(transfer){
			tv.setText(getString(R.string.forward));
		}else if(!xmppRosterSelection) {
			tv.setText(getString(R.string.compose_message));
		} else {
			tv.setText(getString(R.string.invite_to_room)); 
		}

		this.searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		this.searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit shows or hides the new-phone row for the typed text, refilters the
				// list, then rechecks the empty-state view.
				XMPPContactListAdapter.resetXmppListPosition();
				String str = searchEditText.getText().toString();
				updateNewPhone(str);
				listAdapter.setSearchFilter(str);
				setEmptyListBackground();
			}
		});
		setEmptyListBackground();
		// Any of these three sources reloads the list; onDestroy must remove the same listener
		// objects.
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);
		// Initial load; the list view shows data only after its onPostExecute.
		new updateContactListAdapterTask().execute(new ContactScreenType[0]);
		
	}

	
	/**
	 * Shows the no-contacts view while the adapter is missing or has no rows, such as when a
	 * search filter matches nothing.
	 */
	private void setEmptyListBackground(){
		LinearLayout layout = (LinearLayout)findViewById(R.id.iv_no_list_layout);
		if(listAdapter != null && listAdapter.getCount() > 0){
			layout.setVisibility(View.GONE);
		}else{
			layout.setVisibility(View.VISIBLE);
		}
	}


	private void updateNewPhone(final String phone){
		Arrays.asList(CmsAttributeWrapper.getInstance().getSMSOverrideList());
		LinearLayout layout = (LinearLayout)findViewById(R.id.new_phone_chat_layout);
		// The row appears only for non-empty text, when SHOW_NEW_PHONE was not turned off and the
		// xmpp_phone_style flag is true; otherwise it is hidden.
		if(showNewPhone && !phone.equals("") && PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			layout.setVisibility(View.VISIBLE);
			
			TextView tex = (TextView)findViewById(R.id.new_phone_chat_tv);
			tex.setText(phone);
			
			layout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(xmppRosterSelection){
						
						// In selection mode the typed number becomes a contact whose JID is the
						// number, "@" and the adapter's domain. It is remembered in mucsNoContacts
						// and marked selected.
						XMPPContact contact = new XMPPContact(phone+"@"+XMPPAdapter.getInstance().getDomain(), phone);
						mucsNoContacts.add(contact);
						listAdapter.getMucContacts().add(contact.jid);
						// Clearing the search fires afterTextChanged, which hides this row again
						// and drops the filter before the reload.
						searchEditText.setText("");
						if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
							layout_2.setVisibility(View.VISIBLE);
						}
						new updateContactListAdapterTask().execute(new ContactScreenType[0]);
					}else{
					
						Intent intent = new Intent();
						// Outside selection mode the number is mapped to a JID and returned like a
						// tapped contact.
						String jid = BaseSyncContacts.getJidForPhoneNumber(phone);
						intent.putExtra(BaseToolbarActivity.JID, jid);
						
						
						// When embedded in a parent activity the result goes to the parent;
						// otherwise it goes to this activity.
						Activity parent = getParent();
						if(parent == null) parent = XmppSearchContactsListActivity.this;
						
						parent.setResult(ON_RESLUT, intent);
						finish();
					}
				}
				
			});
			
		
		}else
			layout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Callbacks post to handler so the AsyncTask is started on that handler's thread; each change
	 * rebuilds the whole list.
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {

		@Override
		public void contactsChanged() {
			if(handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask().execute(new ContactScreenType[0]);
					}
				});
		}
	};

	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged(List<String> jid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new updateContactListAdapterTask().execute(new ContactScreenType[0]);
				}
			});
		}
	};


	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {

		@Override
		public void socialChanged() {
			if(handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask().execute(new ContactScreenType[0]);
					}
				});
		}
	};
	
	

	private BaseContactListAdapter.ListOnItemClickListener listener = new BaseContactListAdapter.ListOnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// called by the Adapter when item in ListView is clicked
			Intent intent = new Intent();
			// position indexes the adapter's current contact list, so the tap maps to the contact
			// shown in that row.
			XMPPContact contact = (XMPPContact) listAdapter.getContectList().get(position);
			String jid = (contact).jid;
			intent.putExtra(BaseToolbarActivity.JID, jid);
			
			
			Activity parent1 = getParent();
			if(parent1 == null) parent1 = XmppSearchContactsListActivity.this;
			
			// TRANSFER mode answers with ON_TRANSFER so the caller can tell a forward from a
			// normal pick.
			if(transfer)
				parent1.setResult(ON_TRANSFER, intent);
			else
				parent1.setResult(ON_RESLUT, intent);
			finish();
		}
	};

	/**
	 * Runs on Done in selection mode and does nothing while no JID is selected. Remove mode
	 * returns the selected JIDs in "muc_arr". Otherwise a room name is required; the room is
	 * created, the JIDs are invited, the room is stored with putRoom and its conversation is
	 * opened. Any failure shows a toast and keeps the screen open.
	 */
	private void action(){
		List<String> mucContacts = listAdapter.getMucContacts();
		if(mucContacts.isEmpty()) return;
		String[] arr = new String[mucContacts.size()];
		// arr has exactly the list's size, so toArray fills it and returns it; arr and list are
		// the same array.
		String[] list = listAdapter.getMucContacts().toArray(arr);
		if(xmppRosterRemove){
			Intent intent = new Intent();
			intent.putExtra("muc_arr", arr);
			
			Activity parent = getParent();
			if(parent == null) parent = XmppSearchContactsListActivity.this;
			
			parent.setResult(ON_RESLUT, intent);
			finish();
		}
		else{
			if(roomName == null || roomName.equals("")){
				GUIUtils.createToast(this, getString(R.string.room_no_name_error));
				return;
			}
			List<String> jids = new ArrayList<String>();
			if(list != null)
				for(String strJid:list){
					jids.add(strJid);
					}
			
			// This room name selects the phone-style flow, whose room name is built from the
			// selected contacts.
			boolean isPhoneDesign = roomName.equals("roomNamePhoneDesign");
			// Phone style builds the group, including its name, from the JIDs. If that gives null,
			// a plain group named roomName is used.
			XMPPMucGroup makeGroup = isPhoneDesign ?
					XMPPPhoneUtils.makeGroup(jids)
					:
						null;

			if(makeGroup == null)
			{ makeGroup = new XMPPMucGroup(); makeGroup.name = roomName; }
			
			
		String roomid = null;
		// A null room id means creation failed, and nothing is invited.
		roomid = XMPPAdapter.getInstance().mvMucCreateRoom(makeGroup.name, null);
		if (roomid == null) {
				GUIUtils.createToast(this, getString(R.string.connection_error_title));
				return;
		}
		if(isPhoneDesign){
			if(!XMPPAdapter.getInstance().mvMucInvite(roomid, jids)){
				GUIUtils.createToast(this, getString(R.string.connection_error_title));
				return;
			}
			// The room is stored under the group's generated name, not the placeholder roomName.
			XMPPAdapter.getInstance().putRoom(roomid, makeGroup.name, jids);
			Intent intent = new Intent(this , XMPPConversationActivity.class).putExtra(BaseToolbarActivity.JID, roomid);
			startActivity(intent);
			finish();
		}
		else{
			
			if(XMPPAdapter.getInstance().mvMucInvite(roomid, jids)){
				XMPPAdapter.getInstance().putRoom(roomid, roomName, jids);
				Intent intent = new Intent(this , XMPPConversationActivity.class).putExtra(BaseToolbarActivity.JID, roomid);
				startActivity(intent);
				finish();
			}else{
				GUIUtils.createToast(this, getString(R.string.connection_error_title));
			}
		
	}
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// In create-room selection mode, Back returns to the room creation screen with the
				// room name kept, rather than just closing.
				if (xmppRosterSelection && !xmppRosterRemove) {
					Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
					intent.putExtra("roomName", roomName);
					startActivity(intent);
					finish();
					return true;
				}
			}
		return super.onKeyDown(keyCode, event);
	}
	
	private void  setListPosition(){
		
		// The adapter keeps this position in a static field; -1 means no saved position, so the
		// list stays where it is.
		if(XMPPContactListAdapter.xmppListPosition != -1){
			lv.setSelection(XMPPContactListAdapter.xmppListPosition);
			lv.invalidate();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Nulling lv makes any load still running drop its result in onPostExecute.
		this.lv = null;
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		// The adapter's photo loader follows the activity: stopped here, resumed in onResume and
		// paused in onPause.
		if(listAdapter != null) listAdapter.getPhotoLoader().stop();
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(listAdapter != null) listAdapter.getPhotoLoader().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(listAdapter != null) listAdapter.getPhotoLoader().pause();
	}
	
	/**
	 * Loads roster contacts in doInBackground and swaps in a new adapter in onPostExecute on the
	 * UI thread; params are unused.
	 */
	private class updateContactListAdapterTask extends AsyncTask<ContactScreenType, Void, Void> {
		
		private List<XMPPContact> xmppContactList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ContactScreenType... params) {
			// Asks the roster with a null first argument and the inverse of the WITH_GROUPS flag.
			xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContactswithSocial(null,!withGroups);
			Log.d("aaa", "xmppContactList: " + xmppContactList.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
				if(lv != null){
					// Each phone contact is inserted at index 0, so later ones come first: added a
					// then b gives b, a, then the roster.
					for(XMPPContact xmppContact : mucsNoContacts){
						xmppContactList.add(0, xmppContact);
					}
					// The old adapter's selected JIDs move into the new one, so a reload keeps the
					// selection.
					List<String> mucContacts1 = new ArrayList<String>();
					if(listAdapter != null){
						  mucContacts1 = listAdapter.getMucContacts();
					}
						listAdapter = new XMPPContactListAdapter(XmppSearchContactsListActivity.this, xmppContactList, R.drawable.default_contact_list_picture, xmppRosterSelection, mucContacts, xmppRosterRemove,lv);
						listAdapter.setMucContacts(mucContacts1);
					if(!xmppRosterSelection){
						listAdapter.setonCreateItemClickListener(listener);
					}else{
						// The selection count drives the subtitle and the Done block: 0 hides the
						// block, and 2 shows it with "2 " plus the selected title.
						listAdapter.setSelectedContactsListener(new XMPPContactListAdapter.SelectedContactsListener() {
							
							@Override
							public void onSelect(int selectedContactsSize) {
								if(selectedContactsSize == 0){
									XmppSearchContactsListActivity.this.layout_2.setVisibility(View.GONE);
								}else{
									XmppSearchContactsListActivity.this.layout_2.setVisibility(View.VISIBLE);
								}
								XmppSearchContactsListActivity.this.tvSubtitle.setText(selectedContactsSize+" "+ getString(R.string.selected_title));
							}
						});
					}
					
					// After the adapter is set, the saved scroll position is restored and the
					// empty-state view rechecked.
					lv.setAdapter(listAdapter);
					listAdapter.notifyDataSetChanged();
					setListPosition();
					setEmptyListBackground();
					}
		
		}
	}
	
}
