/*
 * Lets the user pick contacts to invite by SMS. The list shows contacts from the synced address
 * book, with those already using the application marked. Each phone number of each contact becomes
 * one entry. A background task sends the entries to a CMS query and flags those whose number
 * matches a returned user. The result is then shown in a filterable adapter. The selected numbers
 * go to SmsComposeActivity with a fixed message text. A failed query offers a retry dialog or
 * closes the screen.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.ViralContactListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViralDistributionActivity extends BaseToolbarActivity {
	private static final String TAG = "ViralDistribution";
	private ListView contactListView;
	private ViralContactListAdapter vcla = null;
	private List<BNativeAddressBookEntry> viralContactList;
	private List<BNativeAddressBookEntry> cmsContactDetailsList;
	/**
	 * Kept so text typed before the list loads is applied when the adapter is created.
	 */
	private String searchText = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viral_distribution);
		initGUI();
	}

	private void initGUI() {
		contactListView = (ListView) findViewById(R.id.viral_contact_list_lv);
		// The load starts before the search listener exists, and vcla stays null until the task
		// finishes. The listeners therefore check it.
		refreshData();
		final EditText searchEditText = (EditText)findViewById(R.id.viral_contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				searchText = searchEditText.getText().toString();
				if (vcla != null)
					vcla.setSearchFilter(searchText);				
			}
		});
		Button sendButton = (Button) findViewById(R.id.viral_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the list has loaded.
				if (vcla == null)
					return;
				ArrayList<String> recipientList = vcla.getSelectedContacts();
				Intent i = new Intent(ViralDistributionActivity.this, SmsComposeActivity.class);
				i.putExtra("TEXT", getString(R.string.viral_message));
				i.putExtra("LIST", recipientList);
				startActivity(i);
				// Closes this screen once the compose screen is started.
				finish();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.viral_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Loads the contacts and queries which of them use the application
	private void refreshData() {
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once. The retry button calls this again.
		GetContactsFromCms getContactsFromCmsTask = new GetContactsFromCms();
		getContactsFromCmsTask.execute();
	}

	private class GetContactsFromCms extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute.
		 */
		private BApplicationUsersQueryResultWrapper auqrw;

		@Override
		protected Void doInBackground(Void... params) {
			// Filled on the background thread and read on the UI thread in onPostExecute.
			viralContactList = nativeAddressBookEntries();
			auqrw = CmsWrapper.queryApplicationUsers("IL", viralContactList, false);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			boolean returnValue = false;
			if (auqrw != null) {
				// Success needs a failure reason with code 200. With a null reason, it fails
				// without a log line. With code 200 and a null user list, the list still shows,
				// with no entry marked.
				if (auqrw.getFailureReason() != null && auqrw.getFailureReason().getCode() == 200) {
					cmsContactDetailsList = auqrw.getApplicationUsers();
					if (cmsContactDetailsList != null) {
						Log.d(TAG, "queryApplicationUsers returned " + cmsContactDetailsList.size() + " users");
						// Nested loop that compares numbers by exact string equality. Entries
						// whose numbers are null on either side are skipped, and every matching
						// address-book entry is marked.
						for (BNativeAddressBookEntry cmsUser : cmsContactDetailsList) {
							if (cmsUser.getPhoneNumber() == null)
								continue;
							Log.d(TAG, "cms user entry available " + cmsUser.getPhoneNumber());
							for (BNativeAddressBookEntry addressbookuser : viralContactList) {
								if(addressbookuser.getPhoneNumber() == null) continue;
								if (addressbookuser.getPhoneNumber().equals(cmsUser.getPhoneNumber())) {
									addressbookuser.setHasApp(true);
								}
							}
						}
					}
					returnValue = true;
				} else if (auqrw.getFailureReason() != null) {
					Log.d(TAG, "cannot get queryApplicationUsers list from cms reason code: " + auqrw.getFailureReason().getCode() + " reason code msg: " + auqrw.getFailureReason().getMessage());
				}
			} else
				Log.d(TAG, "cannot get queryApplicationUsers list from cms");
			// The progress dialog is hidden before either the error dialog or the list appears.
			hideProgressDialog();
			if (!returnValue) {
				handleConnectionError();
			} else {
				Log.d(TAG, " viralContactList entries: "+viralContactList.size());
				vcla = new ViralContactListAdapter(ViralDistributionActivity.this, viralContactList, R.drawable.default_contact_list_picture);
				contactListView.setAdapter(vcla);
				// Applies any text typed while loading.
				vcla.setSearchFilter(searchText);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Cancel closes the dialog and the activity. Retry starts a new load, which shows the progress
	 * dialog again.
	 */
	public void handleConnectionError() {
		DialogInterface.OnClickListener negativeFinish = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dialog != null)
					dialog.cancel();
				ViralDistributionActivity.this.finish();
			}
		};
		DialogInterface.OnClickListener positiveRetry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				refreshData();
			}
		};
		GUIUtils.createAlertDialog(this, AndroidAdapter.getContext().getString(R.string.connection_error_title), AndroidAdapter.getContext().getString(R.string.connection_error_message),
				negativeFinish, AndroidAdapter.getContext().getString(R.string.cancel_button), positiveRetry, AndroidAdapter.getContext().getString(R.string.upc_retry),
				android.R.drawable.ic_dialog_alert);
	}

	/**
	 * A contact with no phones adds nothing. A contact with two phones adds two entries with the
	 * same name, photo and contact id. The number also serves as uid, so the same number under two
	 * contacts gives two entries with one uid.
	 */
	private static List<BNativeAddressBookEntry> nativeAddressBookEntries() {
		List<SyncContact> masterContactsList;
		masterContactsList = SyncContactsTable.getInstance().getContacts(false);
		List<BNativeAddressBookEntry> result = new ArrayList<BNativeAddressBookEntry>();
		for (Iterator iterator = masterContactsList.iterator(); iterator.hasNext();) {
			SyncContact contact = (SyncContact) iterator.next();
			List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
			for (Iterator iterator2 = phones.iterator(); iterator2.hasNext();) {
				SyncPhonesTable.SyncPhone phone = (SyncPhonesTable.SyncPhone) iterator2.next();
				BNativeAddressBookEntry entry = new BNativeAddressBookEntry();
				entry.setUid(phone.getNumber());
				entry.setPhoneNumber(phone.getNumber());
				entry.setHasApp(false);
				entry.setDisplayName(contact.displayName);
				entry.setPhotoId(contact.photoId);
				entry.setContactId(contact.id);

				result.add(entry);
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The photo loader follows the activity lifecycle, but only once an adapter exists.
		if (vcla != null)
			vcla.getPhotoLoader().stop();
	}

	@Override
	public void onPause() {
		if (vcla != null)
			vcla.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (vcla != null)
			vcla.getPhotoLoader().resume();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
