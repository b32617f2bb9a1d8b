/*
 * Base fragment for the app's screens. Subclasses implement hooks for foreground and background
 * changes, key events and the options menu. onCreate makes a Handler and turns on the options
 * menu. onAttach and onCreateView save the host activity so getMVActivity can return it when
 * getActivity gives null. Shared helpers show an add/edit contact dialog that starts
 * AddContactActivity and build a custom tab view.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.Log;

public abstract class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";

	/**
	 * Saved in onAttach and onCreateView as the fallback for getMVActivity.
	 */
	private FragmentActivity activity;

	public Handler handler;



	public abstract void onForeground();


	public abstract void onBackground();

	/**
	 * Listen to key events
	 */
	public abstract boolean onKeyDown(int keyCode,KeyEvent event);

	/**
	 * Listen to options menu click events
	 */
	public abstract boolean onMyOptionsItemSelected(MenuItem item);


	/**
	 * Prepare the options menu
	 */
	public abstract Menu onMyPrepareOptionsMenu(Menu menu);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-argument Handler is bound to the Looper of the thread running onCreate.
		handler = new Handler();
		setMenuVisibility(true);
		setHasOptionsMenu(true);

	}

	public View initFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		// Inflated with no parent, so the root's layout params are not applied against the
		// container. LayoutManager then processes the view for this layout id, and super's result
		// is not used.
		View view = inflater.inflate(layoutId, null);

		super.onCreateView(inflater, container, savedInstanceState);
		LayoutManager.layoutParser(view, layoutId);
		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		activity = getMVActivity();
		// The activity must be non-null here or getClass throws.
		Log.d(TAG, "onCreateView, activity: " + activity.getClass().getSimpleName());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void addEditContact(final String number){
	    addEditContact(number, null);
	}

	public void addEditContact(final String number, final String vcard){
		// Item order gives the dialog index: 0 add, 1 edit, 2 cancel.
		CharSequence[] items = {getString(R.string.upc_add_contact_title),getString(R.string.upc_edit_contact_title),getString(R.string.upc_cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
		builder.setTitle(getString(R.string.add_to_contacts_title));
		builder.setIcon(BaseToolbarActivity.getPopUpIcon());
		final Intent intent = new Intent(getMVActivity(),AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		intent.putExtra("NUMBER", number);
		if(vcard != null)
		intent.putExtra("VCARD", vcard);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				// IS_ADD tells the started activity to add or edit. Cancel closes the dialog
				// without starting it.
				case 0: intent.putExtra("IS_ADD", true);break;
				case 1: intent.putExtra("IS_ADD", false);break;
				case 2: dialog.cancel();return;
				}

				startActivity(intent);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();


	}

	public static View getTabView(TabLayout tabLayout, int LabelId,int ImageId) {
		// Uses the application context, so no fragment instance is needed. Inflated against
		// tabLayout without attaching it, and the label is hidden when the tab_design_view flag is
		// set.
		View v = LayoutInflater.from(AndroidAdapter.getContext()).inflate(R.layout.custom_tab, tabLayout, false);
		TextView tv = (TextView) v.findViewById(R.id.tab_tv);
		tv.setText(AndroidAdapter.getContext().getResources().getString(LabelId));
		if(PicoUtils.getStringBoolean(R.string.tab_design_view))
			tv.setVisibility(View.GONE);
		ImageView img = (ImageView)v.findViewById(R.id.tab_iv);
		img.setImageResource(ImageId);
		return v;
	}



	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The argument is not used; the activity is read through getMVActivity, which
		// super.onAttach has made available.
		this.activity = getMVActivity();
		Log.d(TAG, "onAttach, activity: " + this.activity.getClass().getSimpleName());
		Log.d(TAG, "fragment attached: "+getTag());
	}



	public void handleBundle(Bundle bundle) {
		if (bundle != null) {
			// Only the "TEST" key is read, and only for logging.
			String test = bundle.getString("TEST");
			Log.d(TAG, "Test : " + test);
		}
	}

	public FragmentActivity getMVActivity() {

		//fragment.getActivity may return null; fall back to the saved activity
		FragmentActivity tempActivity = super.getActivity();
		// Can still be null if the fragment was never attached.
		if(tempActivity == null){
			Log.d(TAG, "FragmentActivity null. get saved activity: "+this.activity);
			tempActivity = this.activity;
		}

		return tempActivity;
	}
}
