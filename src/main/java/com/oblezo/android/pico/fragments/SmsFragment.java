/*
 * Shows the SMS entries held by the SmsTable singleton in a list, with a placeholder image when
 * there are none and a button that opens the SMS compose screen. The list is filled in
 * onCreateView and refilled whenever SmsTable reports a change through the registered listener,
 * which onDestroy removes. The adapter's photo loader follows the lifecycle: it is paused in
 * onPause, resumed in onResume, and stopped on each refresh and on destroy.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsListAdapter;

import java.util.List;

/**
 * Shows the SMS list, layout: /res/layout/sms_layout.xml
 */
public class SmsFragment extends BaseFragment {
	public static int RESOURCE_ID = R.layout.sms_layout;

	private View fragmentSmsView;
	private SmsListAdapter smsListAdapter;
	private ImageView noListImageView;

	/**
	 * Refreshes the list when SmsTable reports a change, posting the work through the inherited
	 * handler so the views are touched on that handler's thread.
	 */
	SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {
		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Stops photo loading for the old items before the adapter receives the new
					// list.
					smsListAdapter.getPhotoLoader().stop();

					List<SmsEntry> SMSs = SmsTable.getInstance().getSMSs();
					smsListAdapter.setListItems(SMSs);
					if (SMSs.isEmpty()) {
						noListImageView.setVisibility(View.VISIBLE);
					} else {
						noListImageView.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent before super.onCreateView runs; the base call's return value
		// is ignored, and this view is the one the fragment shows.
		fragmentSmsView = inflater.inflate(RESOURCE_ID, null);

		super.onCreateView(inflater, container, savedInstanceState);

		ListView lv = (ListView) fragmentSmsView.findViewById(R.id.sms_lv);

		List<SmsEntry> SMSs = SmsTable.getInstance().getSMSs();
		smsListAdapter = new SmsListAdapter(getMVActivity(), SMSs);
		lv.setAdapter(smsListAdapter);

		noListImageView = (ImageView) fragmentSmsView.findViewById(R.id.iv_no_list);
		if (SMSs.isEmpty()) {
			noListImageView.setVisibility(View.VISIBLE);
		} else {
			noListImageView.setVisibility(View.GONE);
		}

		// Registered only after smsListAdapter and noListImageView are assigned, because the
		// listener's runnable dereferences both.
		SmsTable.registerSmsChangedListener(listener);

		Button composSms = (Button) fragmentSmsView.findViewById(R.id.sms_compose_btn);
		composSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getMVActivity(), SmsComposeActivity.class));
			}
		});

		return fragmentSmsView;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onBackground()
	 */
	@Override
	public void onBackground() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onForeground()
	 */
	@Override
	public void onForeground() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.oblezo.android.pico.fragments.BaseFragment#onKeyDown(int, android
	 * .view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onDestroy() {

		smsListAdapter.getPhotoLoader().stop();

		// Detaches the listener registered in onCreateView, so later SmsTable changes no longer
		// reach this fragment.
		SmsTable.unregisterSmsChangedListener(listener);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		smsListAdapter.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		smsListAdapter.getPhotoLoader().resume();
		super.onResume();
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

	public static View getTabView(TabLayout tabLayout) {
		// Tab entry built with the SMS title and the chat icon through the inherited
		// three-argument getTabView.
		return getTabView(tabLayout, R.string.sms_title, R.drawable.tab_icon_chat_xml);
	}

}
