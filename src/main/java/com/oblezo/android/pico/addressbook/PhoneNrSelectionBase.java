/*
 * Shows a dialog listing a contact's phone numbers as rows with radio buttons and passes the
 * chosen number to the inherited returnPhoneNrSelected. Every exit goes through returnPhoneNr: a
 * row tap, the cancel button, dialog cancellation, or the shortcut when there is one number. It
 * dismisses any open dialog first, and cancelling passes "". The contact and dialog are held in
 * fields set by createSelectPhoneNrDialog and read by returnPhoneNr, so one instance serves one
 * selection at a time.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable;

import java.util.ArrayList;
import java.util.List;

public class PhoneNrSelectionBase extends PhoneNrSelection implements PhoneNrSelection.PhoneNrSelectionInterface 
{
	/**
	 * Set at construction and passed back unchanged with every result, including cancellations.
	 */
	private int resultCode;
	/**
	 * Non-null only while a dialog built here is showing; cleared after dismissal so a later
	 * callback does not dismiss it again.
	 */
	private Dialog currentDialog;
	private SyncContact contact;
	
	public PhoneNrSelectionBase (int resultCode) {
		super();
		this.resultCode = resultCode;
	}
	
	
	@Override
	public void createSelectPhoneNrDialog (final Activity activity, SyncContact contact) 
	{
		AlertDialog.Builder favoriteNrAlertBuilder;
		favoriteNrAlertBuilder = new AlertDialog.Builder(activity);

		favoriteNrAlertBuilder.setTitle(contact.displayName);

		this.contact = contact;
		View favoritesNumbersView = LayoutInflater.from(activity).inflate(R.layout.select_phone_number, null);

		final LinearLayout favoritesList = (LinearLayout) favoritesNumbersView.findViewById(R.id.select_favorite_list_layout);
		// Clears any children the layout defines, so the list holds only the rows added below.
		favoritesList.removeAllViews();
		String ns = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) activity.getSystemService(ns);

		int cnt = 0;
		// insert all the phone numbers to the dialog
		List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
		final List<String> shown = new ArrayList<String>();
		
		for (final SyncPhonesTable.SyncPhone phone : phones) 
		{
			if (phone == null || phone.getNumber() == null || phone.getNumber().equals("") )
				continue;
			
			//Check if this number is already handled - for duplication numbers
			boolean handled = false;
			// A number equal to one among the earlier valid numbers gets no second row.
			for (int i=0; i < shown.size(); i++) {
				if (phone.getNumber().equals(shown.get(i))) {
					handled = true;
					break;
				}
			}
			// cnt and shown also count repeated numbers. For phones "123", "" and "123", cnt is 2
			// and shown holds two entries, but only one row is added, so the dialog is shown
			// rather than the shortcut taken.
			cnt++;
			shown.add(phone.getNumber());
			//if not already handled - add the phone to list		
			if (!handled) {
				final String number = phone.getNumber();
				LinearLayout phoneEntry = (LinearLayout) li.inflate( R.layout.select_number_row, null);

				((TextView) phoneEntry.findViewById(R.id.select_number_type)).setText(phone.getType());
				((TextView) phoneEntry.findViewById(R.id.select_number_tv)).setText(phone.getNumber());

				RadioButton rb = (RadioButton) phoneEntry.findViewById(R.id.select_number_btn);
				rb.setChecked(Boolean.FALSE);
				
				// Each row's listener captures that row's own final number. It is set on both the
				// radio button and the whole row, so a tap anywhere on the row selects it.
				View.OnClickListener onClickListener = 
					    new View.OnClickListener() {
						public void onClick(View v) {
							returnPhoneNr(activity, number, resultCode);
						}
					};

					
	            rb.setOnClickListener(onClickListener);
	            phoneEntry.setOnClickListener(onClickListener);

				favoritesList.addView(phoneEntry);
			}
		}
		// Fires on back press or other dialog cancellation and reports an empty number, the same
		// as the cancel button.
		favoriteNrAlertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				returnPhoneNr(activity, "", resultCode);
			}
		});

		((Button) favoritesNumbersView.findViewById(R.id.select_favorite_cancel_btn)).setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				returnPhoneNr(activity, "", resultCode);
			}

		});

		TextView phoneNrNotFoundTv = (TextView) favoritesNumbersView.findViewById(R.id.select_phone_nr_not_found);

		// With no usable numbers, the "not found" text is made visible and the dialog shows only
		// the cancel path.
		if (cnt == 0)
			phoneNrNotFoundTv.setVisibility(View.VISIBLE);
		else
			phoneNrNotFoundTv.setVisibility(View.GONE);

		// a single number is returned directly without showing the dialog
		if (cnt == 1) 
		{
			// Uses the first valid number, skipping the dialog entirely.
			returnPhoneNr(activity, shown.get(0), resultCode);
		} 
		else
		{

			// Reached when cnt is 0 or at least 2; the view is attached only here because the
			// single-number path never shows a dialog.
			favoriteNrAlertBuilder.setView(favoritesNumbersView);
			currentDialog = favoriteNrAlertBuilder.create();
			currentDialog.show();
		}
	}
	
	/**
	 * currentDialog is null on the single-number shortcut, so no dismissal is attempted there.
	 */
	private void returnPhoneNr(Activity activity, String selectedNumber, int resultCode)
	{
		if (this.currentDialog != null)
		{
			this.currentDialog.dismiss();
			this.currentDialog = null;
		}
		
		returnPhoneNrSelected(activity, this.contact, selectedNumber, resultCode);
	}

}
