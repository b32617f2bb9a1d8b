/*
 * Lists the synced contacts, either all of them or only the favourites, and acts on taps according
 * to the arguments. onCreateView builds a ContactListAdapter over SyncContactsTable's contacts and
 * wires three listeners. A row tap goes to pick, the call button calls one of the contact's
 * numbers, and the search field narrows the adapter's list on each change. pick either returns a
 * result to the hosting activity and finishes it, opens a number-choice dialog, or starts
 * ContactDetailsActivity. The adapter's photo loader is paused when the page goes to the
 * background and stopped when the fragment is destroyed.
 */
package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.PhoneNrSelectionBase;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.listadapter.ContactListAdapter;
import com.oblezo.android.pico.upc.BaseDetailsActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import java.util.List;

/**
 * The synced phone contacts by name, with a search field. As a picker (the argument
 * "contact_result_type") a tap gives the screen its result: the contact's id ("contact_id"), or
 * one of its numbers. Otherwise a tap opens the contact's details and the call button calls it.
 */
public class ContactListFragment extends BaseFragment {

	public static final String RESULT_TYPE = "contact_result_type";
	public static final String SCREEN_TYPE = "screenType";
	public static final String CONTACT_ID = "contact_id";

	/** What a picker gives back. */
	public enum ResultType {
		CONTACT_ID, PHONE_NUMBER
	}

	/** Which contacts are listed: all, or the favourites. */
	public enum ContactScreenType {
		NATIVE, FAVORITES
	}

	private ContactListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initFragment(inflater, container, savedInstanceState, R.layout.contact_list_fragment);
		// Missing arguments act as an empty bundle: resultType is then null, meaning not a picker,
		// and all contacts are listed.
		Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
		final ResultType resultType = (ResultType) arguments.getSerializable(RESULT_TYPE);
		String screenType = arguments.getString(SCREEN_TYPE);
		// The screen type arrives as the enum's name string. Anything other than "FAVORITES",
		// including no value, lists all contacts.
		boolean favorites = ContactScreenType.FAVORITES.name().equals(screenType);

		ListView listView = (ListView) view.findViewById(R.id.contact_list_lv);
		List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(favorites);
		// The boolean argument is true only when the list is not a picker.
		adapter = new ContactListAdapter(getMVActivity(), contacts, BaseContactListAdapter.FILTER_NAME, resultType == null, listView);
		listView.setAdapter(adapter);
		adapter.setonCreateItemClickListener(new BaseContactListAdapter.ListOnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row is read from adapter.getContectList() at the tapped position, not from
				// the list passed in at creation.
				pick((SyncContact) adapter.getContectList().get(position), resultType);
			}
		});
		adapter.setCallButtonClickListener(new BaseContactListAdapter.ListOnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SyncContact contact = (SyncContact) adapter.getContectList().get(position);
				// Here id is used as an index into the contact's phone list; an index outside that
				// list places no call.
				if (contact.getPhones().size() > id) {
					PicoUtils.startCalling(getMVActivity(), contact.getPhones().get((int) id).getNumber());
				}
			}
		});

		((EditText) view.findViewById(R.id.contact_list_search_et)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.setSearchFilter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return view;
	}

	private void pick(SyncContact contact, ResultType resultType) {
		Activity activity = getMVActivity();
		if (resultType == ResultType.CONTACT_ID) {
			// The id goes back under the "contact_id" extra, and the picker activity closes.
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra(CONTACT_ID, contact.id));
			activity.finish();
		} else if (resultType == ResultType.PHONE_NUMBER) {
			new PhoneNrSelectionBase(Activity.RESULT_OK).createSelectPhoneNrDialog(activity, contact);
		} else {
			Intent details = new Intent(activity, ContactDetailsActivity.class);
			// The details screen gets the id as a String, under BaseDetailsActivity's own key.
			details.putExtra(BaseDetailsActivity.CONTACT_ID, String.valueOf(contact.id));
			startActivity(details);
		}
	}

	@Override
	public void onForeground() {
	}

	@Override
	public void onBackground() {
		adapter.getPhotoLoader().pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// adapter is only set in onCreateView, so it may still be null here.
		if (adapter != null) {
			adapter.getPhotoLoader().stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are never consumed here, which leaves them to the host.
		return false;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}
}
