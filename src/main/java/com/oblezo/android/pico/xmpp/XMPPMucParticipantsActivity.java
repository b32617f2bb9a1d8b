/*
 * Lists the participants of one group and rebuilds the list whenever the roster reports a contact
 * change. updateList reads the group's member JIDs from the groups table, skips the DUMMY entry,
 * and uses the stored contact or, when none is stored, a new contact named through the group-name
 * lookup. Each rebuild replaces the adapter, stopping the old one's photo loader first, and
 * reapplies the current search text so the filter survives the refresh. onDestroy clears listView
 * before unregistering, so change notices already posted through handler do nothing.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's participants (extra "GROUP": the group id), by name, kept up to date while the group
 * changes; a tap opens the chat with that participant.
 */
public class XMPPMucParticipantsActivity extends BaseLangFileActivity {

	private String groupId;
	private ListView listView;
	private EditText searchEt;
	private XMPPContactListAdapter adapter;

	/**
	 * The rebuild is posted through handler instead of done in the callback; the null check skips
	 * it once onDestroy has run.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> jids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView != null) {
						updateList();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contacts_list);
		groupId = getIntent().getStringExtra("GROUP");
		listView = (ListView) findViewById(R.id.listView1);
		findViewById(R.id.new_phone_chat_layout).setVisibility(View.GONE);
		findViewById(R.id.new_phone_chat_tv).setVisibility(View.GONE);
		searchEt = (EditText) findViewById(R.id.contact_list_search_et);
		searchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter exists before any typing, because updateList builds it during
				// onCreate.
				adapter.setSearchFilter(s.toString());
			}
		});
		updateList();
		// Registered after the first build and removed in onDestroy.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
	}

	private void updateList() {
		XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
		// The title falls back to the group id when the group has no stored contact or name.
		setTitle(group == null || group.getName() == null ? groupId : group.getName());
		List<XMPPContact> participants = new ArrayList<XMPPContact>();
		for (String jid : XMPPMucsTable.getInstance().getContactsByMuc(groupId)) {
			// DUMMY is a table entry, not a participant, so it never appears in the list.
			if (XMPPMucsTable.DUMMY.equals(jid)) {
				continue;
			}
			XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
			// A participant missing from the contacts table still shows, with a name from the
			// group-name lookup.
			participants.add(contact != null ? contact : new XMPPContact(jid, XMPPAdapter.getInstance().getMucName(jid)));
		}
		if (adapter != null) {
			// The old adapter's loader is stopped before the adapter is replaced.
			adapter.getPhotoLoader().stop();
		}
		adapter = new XMPPContactListAdapter(this, participants, R.drawable.default_contact_list_picture, false, null, false, listView);
		adapter.setonCreateItemClickListener(new BaseContactListAdapter.ListOnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XMPPContact contact = (XMPPContact) adapter.getContectList().get(position);
				startActivity(new Intent(XMPPMucParticipantsActivity.this, XMPPConversationActivity.class)
						.putExtra(BaseToolbarActivity.JID, contact.jid));
			}
		});
		// The new adapter starts unfiltered, so the text already in the search field is applied
		// again.
		adapter.setSearchFilter(searchEt.getText().toString());
		listView.setAdapter(adapter);
		// The empty view follows the unfiltered participants, so a search that matches nothing
		// does not show it.
		findViewById(R.id.iv_no_list_layout).setVisibility(participants.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Cleared first so a rebuild posted before unregistering finds null and is skipped.
		listView = null;
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		if (adapter != null) {
			adapter.getPhotoLoader().stop();
		}
		super.onDestroy();
	}
}
