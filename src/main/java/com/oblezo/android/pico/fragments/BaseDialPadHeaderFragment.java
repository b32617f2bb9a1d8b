/*
 * Runs the dial pad header for a dial screen: it picks a header mode, switches visibility of the
 * title, banner, smart dialer and add-contact layouts to match, and shows a country flag for the
 * typed prefix. Typed text goes through editTextAppend, which inserts it at the cursor, refreshes
 * the flag and calls updateSmartDialer. That cancels any pending UpdateSmartDialerTask and starts
 * a new contact search off the UI thread. The task's result is stored in smartDialercontacts; a
 * non-empty result switches the header to SMART_DIALER and fills the panel from the first contact,
 * otherwise the configured mode returns. fragmentDialPadView and callTo must be set before initGUI
 * runs, since every method looks up views through them.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.CountriesPrefix;
import com.oblezo.android.pico.keypad.CharacterConvertor;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialPadHeaderFragment extends BaseFragment{
	static final String TAG = "BaseDialPadHeaderActivity";
	protected EditText callTo;
	public View fragmentDialPadView;
	protected LinearLayout SmartDialerContact;
	/**
	 * Matches from the last search that finished; null or empty means no matches. Read by the
	 * expand dialog, the count label and the header fallback.
	 */
	private List<SyncContact> smartDialercontacts;
	/**
	 * Number picked by setSmartDialerPanel; tapping the panel copies it into callTo.
	 */
	protected String contactPhoneNumber;
	/**
	 * Insertion index into callTo's text for editTextAppend; it must stay between 0 and the text
	 * length or substring throws.
	 */
	protected int textCorsorPosition;
	/**
	 * Only one search is tracked, so a new search can cancel the one before it.
	 */
	private UpdateSmartDialerTask updateSmartDialerTask = null;
	private List<CountriesPrefix> countriesPrefixList=new ArrayList<CountriesPrefix>();
	/**
	 * NO_HEADER_INVISABLE hides the title and smart dialer but keeps their space; NO_HEADER_GONE
	 * collapses every header layout.
	 */
	protected enum DialPadHeaderType{
		SMART_DIALER, BANNER, ADD_CONTACT_BAR, NO_HEADER_INVISABLE, NO_HEADER_GONE;
	}
	protected BaseDialPadHeaderFragment.DialPadHeaderType currentDialPadHeaderType;
	/**
	 * Caps the expand dialog at 99 names.
	 */
	private static final int maxIndex = 99;
	protected ImageView countryImage;
	protected TextView countryName;


	@Override
	public void onResume() {
		super.onResume();
		// Re-running with an empty string clears old results and restores the configured header
		// after a pause.
		if(callTo != null && callTo.getText().toString().equals("")){
			updateSmartDialer("");
		}
	}






	protected void initGUI() {
		// With no results yet, updateDialPadHeaderType turns a SMART_DIALER choice into
		// ADD_CONTACT_BAR.
		checkDialPadHeaderType();
		updateDialPadHeaderType(null);

		//show smartDialerPanel
		SmartDialerContact = (LinearLayout)fragmentDialPadView.findViewById(R.id.linearLayout_smartdialer_contact);
		SmartDialerContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callTo.setText(contactPhoneNumber);
				// The cursor moves to the end, e.g. 10 for "0501234567", so later keys append, and
				// the search runs again on the full number.
				textCorsorPosition = contactPhoneNumber.length();
				updateSmartDialer(contactPhoneNumber);
			}
		});


		//add contact/edit
		LinearLayout addContact = (LinearLayout)fragmentDialPadView.findViewById(R.id.add_contact_layout);
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = callTo.getText().toString();
				// A string-resource flag selects the system address book insert over the add/edit
				// dialog from BaseFragment.
				if(PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)){
					AddressBookUtils.addContactToContactList(getMVActivity(), phoneNumber);
				}	
				else
					addEditContact(phoneNumber);
			}

		});


		// add contact/edit end

		//start smartDialer expend list
		fragmentDialPadView.findViewById(R.id.smart_dialer_expend_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single match is already on the panel, so the list opens only for two or more.
				if(smartDialercontacts != null && smartDialercontacts.size() > 1 ){
					AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
					builder.setTitle(getString(R.string.contact_list_tab_contacts));

					// Array size is min(size, 99) and the loop stops at 99, so 150 matches give 99
					// names. Dialog positions line up with list indexes from 0.
					CharSequence[] ccity = new CharSequence[smartDialercontacts.size() > maxIndex ? maxIndex :  smartDialercontacts.size()];             
					for (int i=0; i < smartDialercontacts.size() && i != 99;i++){
						ccity[i] = smartDialercontacts.get(i).displayName;
					}

					builder.setItems(ccity, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SyncContact contact = smartDialercontacts.get(which);
							setSmartDialerPanel(contact,callTo.getText().toString());    
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		});

		//end smartDialer expend list
		countryImage = (ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_iv);
		countryName = (TextView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_tv);
		createCountriesPrefixList();
	}

	protected void editTextAppend(String text) {
		String newText;
		if(text.equals("")) {
			textCorsorPosition = 0;
			newText = "";
		} else {
			String currentText = callTo.getText().toString();
			newText = currentText.substring(0, textCorsorPosition)
					+ text + currentText.substring(textCorsorPosition);
			textCorsorPosition += text.length();
		}
		callTo.setText(newText);
		showCountriesPrefix(newText);
		updateSmartDialer(newText);
	}



	/**
	 * The banner has priority over the smart dialer, and with neither the header is gone. This
	 * overwrites any mode set earlier, such as ADD_CONTACT_BAR.
	 */
	protected void checkDialPadHeaderType() {
		boolean enableSmartDialer = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);

		if(BannerManager.isBannerEnabled())
			currentDialPadHeaderType = DialPadHeaderType.BANNER;
		else if(enableSmartDialer)
			currentDialPadHeaderType = DialPadHeaderType.SMART_DIALER;
		else
			currentDialPadHeaderType = DialPadHeaderType.NO_HEADER_GONE;

	}

	/**
	 * Null keeps the current mode. SMART_DIALER is used only when there is at least one match;
	 * otherwise it becomes ADD_CONTACT_BAR and the stored mode changes with it.
	 */
	protected void updateDialPadHeaderType(DialPadHeaderType dialPadHeaderType) {

		if(dialPadHeaderType != null)
			this.currentDialPadHeaderType = dialPadHeaderType;
		View titleLayout = fragmentDialPadView.findViewById(R.id.linearLayout_title);
		View bannerLayout = fragmentDialPadView.findViewById(R.id.banner_layout);
		View smartDialerLayout = fragmentDialPadView.findViewById(R.id.smart_dialer_layout);
		View addContactLayout = fragmentDialPadView.findViewById(R.id.add_contact_layout);

		if(currentDialPadHeaderType == DialPadHeaderType.SMART_DIALER && 
				(smartDialercontacts == null || smartDialercontacts.isEmpty())){
			currentDialPadHeaderType = DialPadHeaderType.ADD_CONTACT_BAR;
		}
		switch(currentDialPadHeaderType){
		case BANNER:
			titleLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.VISIBLE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.GONE);
			showBanner();
			break;
		case SMART_DIALER:
			titleLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.VISIBLE);
			addContactLayout.setVisibility(View.GONE);
			break;
		case ADD_CONTACT_BAR:
			titleLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.VISIBLE);
			break;
		case NO_HEADER_INVISABLE:
			// 4 is View.INVISIBLE: hidden, but still taking up layout space.
			titleLayout.setVisibility(4);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(4);
			addContactLayout.setVisibility(View.GONE);
			break;
		case NO_HEADER_GONE:
			titleLayout.setVisibility(View.GONE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.GONE);			
			break;
		}
	}


	/**
	 * Only the banner and smart dialer modes fall back to the add-contact bar; any other mode is
	 * left as it is.
	 */
	protected void hideDialPadHeader() {
		switch(currentDialPadHeaderType){
		case BANNER:
		case SMART_DIALER:
			updateDialPadHeaderType(DialPadHeaderType.ADD_CONTACT_BAR);
			break;
		default:
		}
	}


	/**
	 * Called from the BANNER case. If there is no banner drawable, the add-contact bar is shown
	 * instead; that case does not call showBanner, so the calls do not loop.
	 */
	private void showBanner() {
		if (BannerManager.isBannerEnabled()){
			ImageView iv = (ImageView)fragmentDialPadView.findViewById(R.id.banner_imageView);
			Drawable dr = BannerManager.getBanner();
			if (dr != null) {
				iv.setImageDrawable(dr);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The target URL comes from a string resource and opens through
						// ACTION_VIEW.
						String banner_redirect_url = getString(R.string.banner_redirect_url);
						startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(banner_redirect_url)));
					}
				});
			} else {
				hideDialPadHeader();
			}
		}
	}




	/**
	 * Does nothing on Donut or lower. Empty or null text cancels the pending search, drops results
	 * and restores the configured header. Other text starts a search only when the smart dialer is
	 * on and not in style-only mode.
	 */
	protected void updateSmartDialer(String text){
		if(DeviceUtils.isCurrentVersionLowerOrEqualTo(android.os.Build.VERSION_CODES.DONUT)) return;

		if(text == null || text.equals("")){
			if(updateSmartDialerTask != null)
				updateSmartDialerTask.cancel(true);
			checkDialPadHeaderType();
			smartDialercontacts = null;
			updateDialPadHeaderType(null);
			return;
		}

		boolean enableSmartDialer = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
		boolean smartDialerStyleOnly = PicoUtils.getStringBoolean(R.string.enable_smart_dialer_style_only);

		if(enableSmartDialer && !smartDialerStyleOnly) {

			// A cancelled AsyncTask skips onPostExecute, so results for older text cannot
			// overwrite newer ones.
			if(updateSmartDialerTask != null)
				updateSmartDialerTask.cancel(true);

			updateSmartDialerTask = new UpdateSmartDialerTask();
			updateSmartDialerTask.execute(new String[]{text});
		}
	}


	/**
	 * The fields carry the query and its results from doInBackground to onPostExecute, which runs
	 * on the UI thread and is the only place results reach the shared list.
	 */
	protected class UpdateSmartDialerTask extends AsyncTask<String, Void, Void>{
		private String newPhoneNumber;
		private List<SyncContact> foundContacts;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			smartDialercontacts = foundContacts;

			// The first contact fills the panel, using the number it was searched with as the
			// highlight text.
			if(smartDialercontacts != null && !smartDialercontacts.isEmpty()){
				updateDialPadHeaderType(DialPadHeaderType.SMART_DIALER);
				setSmartDialerPanel(smartDialercontacts.get(0),newPhoneNumber);
			}
			else {
				checkDialPadHeaderType();
				updateDialPadHeaderType(null);
			}

		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				newPhoneNumber = params[0];
				// Name matches come first, then number matches not already present (by equals).
				// For example, name [A,B] and number [B,C] merge to [A,B,C].
				List<SyncContact> contactsByNumber = SyncContactsTable.getInstance().getSmartDialerContacts(newPhoneNumber);
				foundContacts = SyncContactsTable.getInstance().getContactsByNumberAsName(newPhoneNumber);

				//remove name results from smart dialer 
				contactsByNumber.removeAll(foundContacts);
				foundContacts.addAll(contactsByNumber);

				Log.d(TAG, "smart dialer results: "+foundContacts.size());

				// More than 10 results clears the list, so the header falls back; e.g. 12 results
				// show no smart dialer. Contacts without phones are dropped because the panel
				// needs a number.
				if(foundContacts.size() <= 10){
					List<SyncContact> contactsToRemove = new ArrayList<SyncContact>();

					for(SyncContact contact : foundContacts){
						if(contact.getPhones().isEmpty())
							contactsToRemove.add(contact);
					}
					foundContacts.removeAll(contactsToRemove);
				}
				else
					foundContacts.clear();

			} catch (Throwable e) {
				// Any failure yields an empty list, so onPostExecute restores the configured
				// header.
				foundContacts = new ArrayList<SyncContact>();
			}

			return null;
		}


	}


	/**
	 * Needs a non-null smartDialercontacts for the count. The panel number is the first phone that
	 * contains searchText, or else the first phone, and it becomes contactPhoneNumber.
	 */
	protected void setSmartDialerPanel(SyncContact contact, String searchText) {

		TextView tvCOunt = (TextView)fragmentDialPadView.findViewById(R.id.smartdialer_contact_count_tv);
		// Count is capped at 99, e.g. 120 matches show "99".
		tvCOunt.setText(smartDialercontacts.size() > 0 ? String.valueOf(smartDialercontacts.size() <= 99 ? smartDialercontacts.size() : 99) : "");

		byte[] photo;
		ImageView ivImage = (ImageView)fragmentDialPadView.findViewById(R.id.smart_dialer_iv);
		// The photo is used only if it has more than one byte. On API 14+ a large photo looked up
		// by contact id replaces it when one is found, and the image is resized to the
		// background's intrinsic size.
		if(contact.getPhoto() != null && contact.getPhoto().length > 1){
			photo = contact.getPhoto();

			if(Build.VERSION.SDK_INT >=14){
				byte[] tmp = ContactPhotoLoaderICS.getLargePhoto(contact.id);

				if(tmp != null)
					photo = tmp;
			}

			BitmapDrawable contactpicture = GUIUtils.resizeBitmapFromByte(photo, ivImage.getBackground().getIntrinsicWidth(), ivImage.getBackground().getIntrinsicHeight());
			Drawable optimaizeImageSize = GUIUtils.optimaizeImageSize(getMVActivity(), contactpicture);

			if(PicoUtils.getStringBoolean(R.string.enable_round_contact_images))
				ivImage.setImageDrawable(GUIUtils.convertBitmapToDrawable(AndroidAdapter.getContext(), GUIUtils.getCroppedDrawable(optimaizeImageSize)));
			else
				ivImage.setBackgroundDrawable(optimaizeImageSize);


		}else{
			// Clearing the foreground lets the default background picture show.
			ivImage.setImageDrawable(null);
			ivImage.setBackgroundResource(R.drawable.default_contact_list_picture);
		}

		TextView tvPhone = (TextView)fragmentDialPadView.findViewById(R.id.smartdialer_contact_phone_start_tv);
		List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
		// With no phones, the number and name texts keep their old values, and so does
		// contactPhoneNumber.
		if(phones.isEmpty()) return;

		contactPhoneNumber = phones.get(0).getNumber();
		// For example, phones ["111", "0501234"] and search "050" select "0501234".
		for(SyncPhonesTable.SyncPhone phone2: phones){
			if(phone2.getNumber().contains(searchText)){
				contactPhoneNumber = phone2.getNumber();
				break;
			}
		}
		TextWithHighlighting textWithHighlighting = new TextWithHighlighting(contactPhoneNumber);
		textWithHighlighting.setForeColor(getResources().getColor(R.color.smart_dialer_text_phone_selected_color));
		textWithHighlighting.setBackColor(getResources().getColor(R.color.smart_dialer_text_phone_background_selected_color));
		textWithHighlighting.setSearchText(searchText);
		textWithHighlighting.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
		textWithHighlighting.highlightText();
		tvPhone.setText(textWithHighlighting.getSpanned());


		TextView tvName = (TextView)fragmentDialPadView.findViewById(R.id.smartdialer_contact_name_tv);
		String orlName = contact.displayName;
		// The name is converted with CharacterConvertor and searched there. The loop puts back a
		// space wherever the name has one, so indexes match the name. It also adds a space to the
		// search text when that space falls inside the match. Suppose "Al Bo" converts to "2526"
		// and the search is "52": the start is 1, the space at 2 gives "25 26", and the search
		// becomes "5 2".
		String tmpTxt = CharacterConvertor.getInstance().getNumberFromString(orlName);
		int nameStartIndex = tmpTxt.indexOf(searchText);
		String tmpSearchTxt = searchText;

		for(int i = 0; i < orlName.length(); i++){
			if(String.valueOf(orlName.charAt(i)).equals(" ")) {
				tmpTxt = tmpTxt.substring(0, i) + " " + tmpTxt.substring(i);

				if(i > nameStartIndex && i < tmpSearchTxt.length() + nameStartIndex) {
					int tmpSearchIndex = i - nameStartIndex;
					tmpSearchTxt = tmpSearchTxt.substring(0, tmpSearchIndex) + " " + tmpSearchTxt.substring(tmpSearchIndex);
				}
			}
		}

		// Built from the display name together with the space-aligned converted text from the loop
		// above.
		TextWithHighlighting textWithHighlighting2 = new TextWithHighlighting(contact.displayName, tmpTxt);
		textWithHighlighting2.setForeColor(getResources().getColor(R.color.smart_dialer_text_name_selected_color));
		textWithHighlighting2.setBackColor(getResources().getColor(R.color.smart_dialer_text_name_background_selected_color));

		textWithHighlighting2.setSearchText(tmpSearchTxt);
		textWithHighlighting2.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
		textWithHighlighting2.highlightText();

		tvName.setText(textWithHighlighting2.getSpanned());


	}

	private void createCountriesPrefixList(){
		// Called at the end of initGUI; until then the prefix list is empty.
		countriesPrefixList = CountriesPrefix.createCountriesPrefixList(AndroidAdapter.getContext().getResources().getStringArray(R.array.countries_prefix_list));
	}


	protected void showCountriesPrefix(String text){
		// A resource value of "0" turns flags off and leaves the views as they are.
		if("0".equals(getString(R.string.enable_flags_countries)))
			return;
		CountriesPrefix checkCountryCode = CountriesPrefix.checkCountryCode(countriesPrefixList, text);
		if(checkCountryCode != null){
			Log.d(TAG, "show country flag");
			countryImage.setVisibility(View.VISIBLE);
			countryName.setVisibility(View.VISIBLE);
			try{
				// The asset name comes from the upper-cased short name, e.g. "fr" gives
				// "flags/FR.png". A missing or unreadable file hides both views.
				String temp = "flags/"+checkCountryCode.getShortName().toUpperCase()+".png";
				InputStream is = getResources().getAssets().open(temp);
				Bitmap bit;
				try {
					bit = BitmapFactory.decodeStream(is);
				} finally {
					// The stream is closed even if decoding throws.
					is.close();
				}
				BitmapDrawable bid = new BitmapDrawable(bit);
				countryImage.setBackgroundDrawable(bid);
				countryName.setText(checkCountryCode.getShortName());
			}catch (Exception e) {
				Log.e(TAG, "we don't have a flag of this country", e);
				countryImage.setVisibility(View.GONE);
				countryName.setVisibility(View.GONE);
			}
		}else{
			countryImage.setVisibility(View.GONE);
			countryName.setVisibility(View.GONE);
		}

	}


}
