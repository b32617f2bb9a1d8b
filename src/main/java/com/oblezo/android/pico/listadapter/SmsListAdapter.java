/*
 * Binds a list of SmsEntry items to rows showing contact name, message text, formatted time and a
 * contact photo looked up by phone number. Each row opens SmsComposeActivity addressed to that
 * message's number. setListItems swaps in a new list, and the photo loader is built once with the
 * application context and handed out by getPhotoLoader.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SMS list: each message with the contact's name (else the number), photo, text and time; a
 * tap opens the conversation with that number.
 */
public class SmsListAdapter extends BaseAdapter {

	private final Context context;
	private List<SmsEntry> messages;
	private final ContactPhotoLoader photoLoader;

	public SmsListAdapter(Context context, List<SmsEntry> messages) {
		this.context = context;
		this.messages = messages;
		this.photoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture,
				new PhotoLoaderPhoneNumber());
	}

	/**
	 * Replaces the backing list with the caller's own list object and asks the list view to
	 * rebind.
	 */
	public void setListItems(List<SmsEntry> messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	public ContactPhotoLoader getPhotoLoader() {
		return photoLoader;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sms_list_row, parent, false);
		}
		// Final so the click listener below captures this row's entry; the time is createTime read
		// as epoch milliseconds and formatted with the pattern in R.string.date_format.
		final SmsEntry sms = messages.get(position);
		((TextView) convertView.findViewById(R.id.sms_name_tv)).setText(sms.getContactName());
		((TextView) convertView.findViewById(R.id.sms_message_tv)).setText(sms.message);
		((TextView) convertView.findViewById(R.id.sms_time_tv)).setText(
				DateFormat.format(context.getString(R.string.date_format), new Date(sms.createTime)));
		photoLoader.loadPhotoByPhoneNumber((ImageView) convertView.findViewById(R.id.sms_contact_iv), sms.phoneNumber);
		// A new listener on every bind, so a recycled row opens the number of the message it now
		// shows, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The compose screen takes its recipients as an ArrayList under LIST; here it
				// holds the single number.
				ArrayList<String> to = new ArrayList<String>();
				to.add(sms.phoneNumber);
				context.startActivity(new Intent(context, SmsComposeActivity.class).putExtra(SmsComposeActivity.LIST, to));
			}
		});
		return convertView;
	}
}
