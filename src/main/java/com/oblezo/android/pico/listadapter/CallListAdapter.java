/*
 * Fills each row of a recent-calls list from a list of CallEntry objects. getView reuses or
 * inflates a row, loads the contact photo by the number in E.164 form, and swaps in the voicemail
 * label when the entry has no saved name. It then builds the name text with a repeat count chosen
 * by the current call-type filter, and colors the row by the entry's own call type. The list
 * passed in is held by reference, so addItem, removeItem and clearList change the caller's list
 * and do not notify the view; setListItems replaces the list and notifies.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallListAdapter extends BaseAdapter {
	private List<CallEntry> callList = new ArrayList<>();
	/**
	 * Read on every getView: 0 counts all calls, 1 incoming, 2 outgoing and 3 missed; any other
	 * value leaves the count at 0, so no count suffix is shown. After changing it, the list must
	 * be redrawn to take effect.
	 */
	private int filterCallType = 0;
	private final Context context;
	private ContactPhotoLoader mPhotoLoader;

	public CallListAdapter(List<CallEntry> callList, Activity context) {
		this.context = context;
		this.callList = callList;
		// The loader is built on the application context with default_contact_list_picture as its
		// placeholder image.
		mPhotoLoader = new ContactPhotoLoader(this.context.getApplicationContext(),
				R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}
	public void setFilterCallType(int filterCallType) {
		this.filterCallType = filterCallType;
	}
	public int getFilterCallType() {
		return filterCallType;
	}

	public void addItem(final CallEntry item) {
		callList.add(item);
	}

	/**
	 * position must be within the list or List.remove throws IndexOutOfBoundsException; the view
	 * is not notified here.
	 */
	public void removeItem(int position) {
		callList.remove(position);
	}

	public void clearList() {
		callList.clear();
	}

	/**
	 * A null list is ignored and the current list is kept.
	 */
	public void setListItems(List<CallEntry> list) {
		if (list != null) {
			callList = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return callList.size();
	}

	@Override
	public Object getItem(int position) {
		return callList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a row's id changes when an earlier row is removed.
		return position;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CallEntry currentCallEntry = callList.get(position);
		View view = convertView;

		// A recycled row still shows the previous entry's data, which is why every field below is
		// set again on each bind.
		if (view == null)
			view = LayoutManager.inflateAndParse(BaseToolbarActivity.getCorrectLayout(R.layout.recentcalls_row));

		TextView numberTv = (TextView) view.findViewById(R.id.number_tv);
		ImageView callIv = (ImageView) view.findViewById(R.id.callIV);
		TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
		TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
		LinearLayout callButton = (LinearLayout) view.findViewById(R.id.call_button_IV);
		TextView callTypeTv = (TextView) view.findViewById(R.id.type_tv);
		ImageView contactImage = (ImageView) view.findViewById(R.id.contact_image);
		// Reset to the placeholder first, because a recycled row still holds the photo of the
		// entry it showed before.
		contactImage.setImageResource(R.drawable.default_contact_list_picture);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures this row's entry, so it is replaced on every bind; context
				// must be a BaseToolbarActivity or the cast throws ClassCastException on click.
				PicoUtils.startCalling((BaseToolbarActivity) context, currentCallEntry.phoneNumber);
			}
		};

		mPhotoLoader.loadPhotoByPhoneNumber(contactImage,
				AddressBookUtils.ParseNumberToE164(currentCallEntry.phoneNumber));

		// A name equal to the number means no saved contact. The voicemail number comes from the
		// CMS attribute, falling back to a string resource when null, and the name is replaced
		// only when the voicemail name resource is non-empty. setContactName changes the entry
		// itself, so the new name stays on later binds.
		if (currentCallEntry.getContactName().equals(currentCallEntry.phoneNumber)) {
			String voiceMailName = context.getString(R.string.voice_mail_name);
			String voiceMailNumber = CmsAttributeWrapper.getInstance()
					.getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);
			if (voiceMailNumber == null)
				voiceMailNumber = context.getString(R.string.voice_mail_number);

			if (currentCallEntry.phoneNumber.equals(voiceMailNumber) && !voiceMailName.equals(""))
				currentCallEntry.setContactName(voiceMailName);
		}

		// A voicemail entry renamed above no longer matches here, so it keeps its number shown
		// instead of the unsaved-number text and keeps its type label visible.
		if (PicoUtils.getStringBoolean(R.string.use_unsaved_number_text)
				&& currentCallEntry.getContactName().equals(currentCallEntry.phoneNumber)) {
			numberTv.setText(R.string.unsaved_number_text);
			callTypeTv.setVisibility(View.GONE);
		} else {
			numberTv.setText(currentCallEntry.phoneNumber);
			callTypeTv.setVisibility(View.VISIBLE);
		}

		String typePhone = SyncPhonesTable.getInstance().getTypeByPhoneNumber(currentCallEntry.phoneNumber);
		callTypeTv.setText(typePhone);
		callButton.setOnClickListener(listener);

		String dateFormat = context.getString(R.string.date_format);

		// startTime is taken as milliseconds since the epoch, as Date expects.
		Date d = new Date(currentCallEntry.startTime);

		timeTv.setText(GeneralUtils.getCurrentDate(context, d, dateFormat) + ", "
				+ GeneralUtils.getFormatedTime(context, d));

		String txt = GUIUtils.fixStringFormat(currentCallEntry.getContactName(), 15);
		// Example: with filter 1 and an entry whose incoming count is 3, the name becomes "Name
		// (3)"; a count of 0 or 1 adds nothing.
		long count = 0;
		switch (filterCallType) {
		case 0:
			count = currentCallEntry.getCount();
			break;
		case 1:
			count = currentCallEntry.getCount(CallEntry.CallType.INCOMING.toString());
			break;
		case 2:
			count = currentCallEntry.getCount(CallEntry.CallType.OUTGOING.toString());
			break;
		case 3:
			count = currentCallEntry.getCount(CallEntry.CallType.MISSED.toString());
			break;
		}
		if (count > 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(txt);
			sb.append(" (");
			sb.append(String.valueOf(count));
			sb.append(")");
			txt = sb.toString();
		}
		nameTv.setText(txt);

		// Icon and colors follow the entry's callType, not the filter; any type other than the
		// three named ones gets the missed styling.
		int drawableId;
		switch (currentCallEntry.callType) {
		case INCOMING:
			drawableId = R.drawable.recentincoming;
			setColor(numberTv, timeTv, callTypeTv, R.color.incoming_call);
			break;
		case OUTGOING:
			drawableId = R.drawable.recentoutgoing;
			setColor(numberTv, timeTv, callTypeTv, R.color.outgoing_call);
			break;
		case MISSED:
			drawableId = R.drawable.recentmissed;
			setColor(numberTv, timeTv, callTypeTv, R.color.missed_call);
			break;

		default:
			drawableId = R.drawable.recentmissed;
			setColor(numberTv, timeTv, callTypeTv, R.color.missed_call);

			break;
		}

		callIv.setBackgroundDrawable(context.getResources().getDrawable(drawableId));
		return view;
	}

	/**
	 * Color resources are read as strings and parsed, so each must be in a form Color.parseColor
	 * accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
	 */
	private void setColor(TextView numberTv, TextView timeTv, TextView callTypeTv, int color) {
		numberTv.setTextColor(Color.parseColor(context.getString(color)));
		timeTv.setTextColor(Color.parseColor(context.getString(color)));
		callTypeTv.setTextColor(Color.parseColor(context.getString(color)));
	}

	/**
	 * Returns the same loader that getView uses for row photos.
	 */
	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}
}
