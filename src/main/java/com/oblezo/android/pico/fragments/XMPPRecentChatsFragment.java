/*
 * Shows the user's XMPP chats as a list of roster contacts ordered by last message. The list can
 * be narrowed by a search field, and a configured municipality contact is pinned to the top.
 * onCreateView builds the adapter, wires the search field and the floating button, and registers
 * four change listeners; each one posts updateList through the inherited handler, and onDestroy
 * removes them all. updateList is the single refresh path, shared by the listeners, the search
 * field and the search-bar toggle in the options menu.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPCreateRoomActivity;
import com.oblezo.android.pico.xmpp.XMPPGeneralMessageListAdapter;
import com.oblezo.android.pico.xmpp.XmppNewMessageActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;

/**
 *
 * This fragment represents the "Recent chats" screen, listing the user's
 * chats ordered by last message. Layout: /res/layout/xmpp_messages_list.xml
 *
 */
public class XMPPRecentChatsFragment extends BaseFragment {

	private static final String TAG = "XMPPRecentChatsFragment";

	/**
	 * Menu item ids for the entries added in onMyPrepareOptionsMenu and dispatched in
	 * onMyOptionsItemSelected.
	 */
	private static final int MENU_COMPOSE = 1062;

	public static int RESOURCE_ID = R.layout.xmpp_messages_list;
	private static final int MENU_MUC = 1063;

	private static final int MENU_SHOW_HIDE_SEARCH_BAR = 1064;

	/**
	 * Static so the resolved tint is computed once and shared by every instance; 0 means not yet
	 * resolved.
	 */
	public static int floatingButtonColor;

	private View fragmentXmppRecentChatView;

	private XMPPGeneralMessageListAdapter messageListAdapter;

	/**
	 * Search text passed to the roster query. It is null only until the showHideSearchBar call in
	 * onCreateView; after that it holds the typed text or an empty string.
	 */
	private String filter;

	private ListView listView;
	private ImageView noListImageView;
	private boolean showSearchBar = true;

	/**
	 * Passes the added flag through, so the adapter's stored list position is reset only when it
	 * is true.
	 */
	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() {
		@Override
		public void messageListChanged(String jid, boolean added) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateList(added);
				}
			});
		}
	};

	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> jids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateList();
				}
			});
		}
	};

	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {
		@Override
		public void socialChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateList();
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		fragmentXmppRecentChatView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);

		// first reset the scroll position to 1st type of list
		XMPPGeneralMessageListAdapter.resetListPosition();

		// Extra search bar in the chat screen
		boolean showListSearchBar = PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar_xmpp);

		// Stored inverted because showHideSearchBar flips it first. A config value of true becomes
		// false here and true after the toggle, so the bar is shown.
		showSearchBar = !showListSearchBar;
		// This also sets filter to an empty string. Its updateList call returns at once because
		// messageListAdapter has not been created yet.
		showHideSearchBar();

		/*
		 * Get the list view
		 */
		listView = (ListView) fragmentXmppRecentChatView.findViewById(R.id.messages_lv);

		// The initial load uses a null filter; later loads in updateList pass the search text.
		List<XMPPContact> messageList = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(null);

		/*
		 * Create the adapter for the list view
		 */
		messageListAdapter = new XMPPGeneralMessageListAdapter(getMVActivity(), messageList, listView);
		listView.setAdapter(messageListAdapter);

		noListImageView = (ImageView) fragmentXmppRecentChatView.findViewById(R.id.iv_no_list);

		if (messageList.isEmpty()) {
			noListImageView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.VISIBLE);
			noListImageView.setVisibility(View.GONE);
		}

		EditText searchEditText = (EditText) fragmentXmppRecentChatView.findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				/*
				 * Since we move to search mode reset the scroll position to 1st
				 * type of list
				 */
				XMPPGeneralMessageListAdapter.resetListPosition();

				filter = searchEditText.getText().toString();

				updateList();
			}
		});

		final FloatingActionButton floatingButton = (FloatingActionButton) fragmentXmppRecentChatView
				.findViewById(R.id.message_float_btn);

		floatingButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 0, 0)));

		String colorString = this.getString(R.color.float_icon);
		
		// Resolved once per process. A white float_icon value means the colour is taken from the
		// top-left pixel of the tab_background drawable; any other value is parsed as the tint. A
		// pixel value of 0 leaves the field unresolved, so the lookup repeats on the next
		// creation.
		if (floatingButtonColor == 0) {
		  Log.d( "aaa", "c = " + colorString);
		  if (colorString.equals("#ffffffff")) {
		    // white means we read the color from tab_background
		    Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.tab_background);
		    int pixel = background.getPixel(0, 0);
		    floatingButtonColor = pixel;
        Log.d( "aaa", "tab_background color = " + floatingButtonColor);
		  } else {
	      floatingButtonColor = Color.parseColor(colorString);
		  }
		}

		floatingButton.setBackgroundTintList(ColorStateList.valueOf(floatingButtonColor));

		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While the first contact sync runs, a toast is shown and no screen is opened.
				if (BaseSyncContacts.inFirstSync) {
					/*
					 * Do not continue with 1'st contact sync.
					 */
					GUIUtils.createToast(getMVActivity(), getString(R.string.syncing_contacts_message));

					return;
				}

				// Phone style opens the new-message screen; otherwise the conversation screen
				// opens directly.
				boolean use_phone_style = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
				if (use_phone_style) {
					startActivity(new Intent(getMVActivity(), XmppNewMessageActivity.class));
					return;
				}
				startActivity(new Intent(getMVActivity(), XMPPConversationActivity.class));
			}
		});

		/*
		 * Check if we use the NEW FLOW
		 * If not we hide the float button and change layout properties
		 */
		boolean useNewChatFlow = PicoUtils.getStringBoolean(R.string.use_new_chat_flow);
		// Without the new chat flow, the options menu offers compose instead, because both depend
		// on the same flag. The button is hidden, the content area shrinks to wrap its content,
		// and the placeholder image gets layout weight 1.
		if (!useNewChatFlow) {
			// hide
			floatingButton.setVisibility(View.GONE);
			// change layout properties
			View view = (CoordinatorLayout) fragmentXmppRecentChatView.findViewById(R.id.main_content);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			noListImageView.setLayoutParams(params);
		}

		// The listeners are registered only after the adapter exists. contactChangedNaiveListener
		// is declared at the end of the class, but as a field initializer it is already set by
		// now.
		BaseSyncContacts.registerContactsChangedListener(contactChangedNaiveListener);
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);

        /*
         * Update the list view
         */
		updateList();

		return fragmentXmppRecentChatView;
	}

	private void updateList() {
		updateList(true);
	}

	/**
	 * Reloads the contacts ordered by last message with the current filter, pins the municipality
	 * contact, hands the list to the adapter and scrolls to the top. restList decides whether the
	 * adapter's stored list position is reset; the no-argument overload passes true.
	 */
	private void updateList(boolean restList) {

		/*
		 * The view was not created yet --> exit
		 */
		if (messageListAdapter == null) {
			// Listener callbacks, or the toggle inside onCreateView, can arrive before the adapter
			// exists; there is nothing to refresh yet.
			return;
		}

		List<XMPPContact> messageList = XMPPAdapter.getInstance().getContactRoster()
				.getContactsByLastMessage(filter);

		// When this CMS attribute holds a JID, that contact is moved to index 0, so [A, B, M]
		// becomes [M, A, B]. If the filtered list lacks it, the contact is fetched from
		// XMPPContactsTable and inserted at index 0 instead.
		String notifeyeMunicipality = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.NOTIFEYE_MUNOCOPALITY);
		Log.d("aaa","notifeyeMunicipality: " + notifeyeMunicipality);

		// move the municipality contact to the top of the list, adding it if missing
		if (null != notifeyeMunicipality) {
			boolean foundFlag = false;
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).getJID().equals(notifeyeMunicipality)){
					XMPPContact xContact = messageList.remove(i);
					messageList.add(0 , xContact);
					foundFlag = true;
					break;
				}
			}
			if (!foundFlag) {
				XMPPContact xContact =  XMPPContactsTable.getInstance().getContact(notifeyeMunicipality);
				messageList.add(0 , xContact);
			}
		}

        /*
         * Set the new data for the list adapter
         */
        messageListAdapter.setListItems(messageList, filter);

		if (restList) {
			XMPPGeneralMessageListAdapter.resetListPosition();
		}

		// Scrolls to the first row on every refresh, whatever restList is.
		setListPosition();

		/*
		 * presents the "noListImageView" only if we don't have any data
		 */
		if (messageList.isEmpty()) {
			listView.setVisibility(View.GONE);
			noListImageView.setVisibility(View.VISIBLE);

		} else {
			listView.setVisibility(View.VISIBLE);
			noListImageView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {

		/*
		 * When this fragment get destroy the adapter get destroy, but, we have
		 * some calls that update the "images cache" so we need to call stop
		 */

		if (messageListAdapter != null) {
			messageListAdapter.getPhotoLoader().stop();
		}

		// Mirrors the four registrations in onCreateView, so the singletons stop calling back into
		// this fragment.
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedNaiveListener);
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);

		super.onDestroy();
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, this.getClass().getSimpleName() + "onPrepareOptionsMenu " + "menu for:");
		// The menu is cleared and rebuilt on every call, so each item reflects the current config
		// values.
		menu.clear();

		// Extra search bar in the chat screen
		menu.add(0, MENU_SHOW_HIDE_SEARCH_BAR, 0, R.string.contact_list_search) // Str:     Search
				.setIcon(R.drawable.ic_action_search);

		boolean useNewChatFlow = PicoUtils.getStringBoolean(R.string.use_new_chat_flow);
		if (!useNewChatFlow) {
			menu.add(0, MENU_COMPOSE, 0, R.string.compose_message) // Str:      "Compose message"
			.setIcon(R.drawable.ic_action_chat);
		}

		boolean muc = PicoUtils.getStringBoolean(R.string.xmpp_muc);
		boolean phoneStyle = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
		// Group creation is offered only when MUC is enabled and phone style is off.
		if (muc && !phoneStyle) { // only if enabled
			menu.add(0, MENU_MUC, 0, R.string.create_room) // Str:   "Create a group"
			.setIcon(R.drawable.ic_action_group);
		}
		return menu;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {

		Log.d(TAG, "item.getItemId()" + item.getItemId());
		switch (item.getItemId()) {

		// "Compose message" in the top action bar
		case MENU_COMPOSE:
			startActivity(new Intent(getMVActivity(), XMPPConversationActivity.class));
			break;

		case MENU_MUC:
			if (BaseSyncContacts.inFirstSync) {
				/*
				 * Do not continue with 1'st contact sync.
				 */
				GUIUtils.createToast(getMVActivity(), getString(R.string.syncing_contacts_message));

				break;
			}
			startActivity(new Intent(getMVActivity(), XMPPCreateRoomActivity.class));
			break;

		// Extra search bar in the chat screen
		case MENU_SHOW_HIDE_SEARCH_BAR:
			showHideSearchBar();
			break;
		}

		// Items handled above still go to the superclass, and its result is what the caller
		// receives.
		return super.onOptionsItemSelected(item);

	}


	@Override
	public void onPause() {
		if (messageListAdapter != null) {
			messageListAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (messageListAdapter != null) {
			// Returning to the screen always scrolls back to the first row.
			setListPosition();
			messageListAdapter.getPhotoLoader().resume();
		}
		super.onResume();
	}

	private void showHideSearchBar() {

		// Flips the current state, so each call shows a hidden bar or hides a shown one.
		showSearchBar = !showSearchBar;

		//Show/Hide "Search bar"
		int visibility = View.GONE;
		if (showSearchBar) {
			visibility = View.VISIBLE;
		}

		//Show/Hide "Search bar"
		fragmentXmppRecentChatView.findViewById(R.id.linearLayout_search).setVisibility(visibility);

		//Search icon is clickable only if "Search bar" is shown and "Search Action Bar" is enabled
		if (showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable)) {
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(true);
		}else{
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(false);
		}

		// Every toggle clears the filter and reloads the unfiltered list.
		filter = "";
		updateList();
	}

	private void setListPosition() {
		listView.setSelection(0);
		listView.invalidate();
	}

	public static View getTabView(TabLayout tabLayout) {
		return getTabView(tabLayout, R.string.tab_chat, R.drawable.tab_icon_chat_xml);
	}

	@Override
	public void onForeground() {
		// Coming to the foreground removes the pending new-joiner notification.
		NotificationUtils.getInstance().removeNotificationXMPPNewJoiner();
	}

	@Override
	public void onBackground() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Refreshes the list through the handler after a contact sync change, like the other three
	 * listeners.
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedNaiveListener = new BaseSyncContacts.SyncContactsChangedListener() {
		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateList();
				}
			});
		}
	};
}
