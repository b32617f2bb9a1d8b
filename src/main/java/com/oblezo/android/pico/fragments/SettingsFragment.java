/*
 * Builds the settings tab. The layout's list goes to a SettingsManager together with the host
 * activity and handler, and a block of extra buttons is shown only when GetSocialManager reports
 * it enabled. Two of those buttons open UPCEmbeddedBrowserActivity with an "Embedded-Type" extra
 * naming the page to load, and the third calls GetSocialManager.invite. The manager created in
 * onCreateView handles the EXIT options item and is released in onDestroy.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.distribution.GetSocialManager;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.settings.SettingsManager;

public class SettingsFragment extends BaseFragment {

	private static final String TAG = "Settings";
	public static int RESOURCE_ID = R.layout.settings_layout_new;
	/**
	 * Handled in onMyOptionsItemSelected; onMyPrepareOptionsMenu adds no items itself.
	 */
	private static final int EXIT = 113;
	private View fragmentSettingsView;
	private SettingsManager manager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentSettingsView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
		ListView settingsList = (ListView) fragmentSettingsView.findViewById(R.id.settings_list);
		// Created on each view creation; onDestroy calls into it, so onCreateView must have run
		// before the fragment is destroyed.
		manager = new SettingsManager(getMVActivity(), handler, settingsList);

		// GETSOCIAL
		LinearLayout getSocialLayout = (LinearLayout) fragmentSettingsView.findViewById(R.id.getsoical_layout);
		if(!GetSocialManager.isEnabled()){
			getSocialLayout.setVisibility(View.GONE);
		} else {
			getSocialLayout.setVisibility(View.VISIBLE);

			Button chatWithSupportBtn =  (Button) fragmentSettingsView.findViewById(R.id.chat_with_support);
			chatWithSupportBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getMVActivity(), UPCEmbeddedBrowserActivity.class);
					// The extra carries the enum constant's toString value, so the receiving
					// activity compares strings.
					intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.GET_SOCIAL_CHAT_WITH_SUPPORT.toString());
					startActivity(intent);
				}
			});

			Button myAccount =  (Button) fragmentSettingsView.findViewById(R.id.my_account);
			myAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getMVActivity(), UPCEmbeddedBrowserActivity.class);
					intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.GET_SOCIAL_ACCOUNT.toString());
					startActivity(intent);
				}
			});

			Button myRewards =  (Button) fragmentSettingsView.findViewById(R.id.my_rewards);
			myRewards.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GetSocialManager.invite();
				}
			});
		}
		return fragmentSettingsView;
	}

	

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EXIT:
			manager.exitMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		// Returns the menu unchanged, with no items added or cleared.
		return menu;
	}

	@Override
	public void onDestroy() {
		// Releases the manager before the base class tears the fragment down.
		manager.destory();
        super.onDestroy();
	}

	
    public static View getTabView(TabLayout tabLayout) {
       return getTabView(tabLayout, R.string.tab_settings, R.drawable.tab_icon_settings_xml);
    }

	@Override
	public void onBackground() {
	}

	@Override
	public void onForeground() {
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
