/*
 * Turns a list of SMS entries into chat rows for a list view. Each entry gets an outgoing or
 * incoming row layout, filled with its time, its body, and either its delivery status or its
 * contact name. Each row view carries its ViewType as a tag, so getView can tell whether a
 * recycled view matches the entry's direction. A long press opens a dialog that copies the text or
 * deletes the entry through SmsTable.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMessagesListAdapter extends BaseAdapter {

	private static final String TAG = "MesListAdp";
	private final Context context;
	private List<SmsEntry> messageList = new ArrayList<>();
	/**
	 * Limit passed to PicoUtils.fitTextView for the contact name on incoming rows.
	 */
	private static final int LIMIT_NAME_TEXT = 12;

	/**
	 * Kept as each row view's tag to record which of the two row layouts it came from.
	 */
	private enum ViewType {
		INCOMING, OUTGOING
	}

	public SmsMessagesListAdapter(Context context, List<SmsEntry> messageList) {
		super();
		this.context = context;
		// The caller's list is kept by reference, and getCount and getView read it directly.
		this.messageList = messageList;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SmsEntry message = messageList.get(position);
		if (message == null) {
			Log.d(TAG, "Oops message is null");
			return null;
		}
		View view = convertView;
		LayoutInflater inflater = LayoutInflater.from(context);

		if (view == null) {
			if (message.outgoing)
			{
				view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			}
			else
			{
				view = inflater.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		} else {
			// A recycled view is reused only when its tag matches the entry's direction. On a
			// mismatch a new row is inflated, because the two layouts hold different child views:
			// the status and icon versus the contact name.
			final ViewType vt = (ViewType) view.getTag();
			if (message.outgoing && vt == ViewType.INCOMING) {
				view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			} else if (!message.outgoing && vt == ViewType.OUTGOING) {
				view = inflater.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		}

		final TextView timeView = (TextView) view.findViewById(R.id.conversation_row_time_tv);
		timeView.setText(getTimeStr(message.createTime));
		TextView messageBodyView = (TextView) view.findViewById(R.id.conversation_row_message_tv);
		if (message.outgoing)
		{
			// Outgoing rows hide the received icon and show SmsTable's text for the entry's status
			// code.
			messageBodyView.setText(message.message);
			((ImageView)view.findViewById(R.id.recived_icon)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.conversation_row_status)).setText(SmsTable.getStatusString(message.status));
		}
		else
		{
			TextView nameTextView = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
			PicoUtils.fitTextView(nameTextView, message.getContactName(), LIMIT_NAME_TEXT);
			messageBodyView.setText(message.message);
		}

		// Set on every bind, so a recycled view always acts on the entry it now shows.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				setDialog(message);
				return true;
			}
		});
		return view;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}
	
	/**
	 * Builds the label from the day count GeneralUtils.daysBetween gives between the message and
	 * now. A count of 0 gives the time alone and 1 prefixes the yesterday string. More than 1
	 * prefixes the date in the date_format resource, and any other count, such as a negative one,
	 * falls back to the time alone.
	 */
	private String getTimeStr(long _ts) {
		Date date = new Date(_ts); 
		String dateFormat = context.getString(R.string.date_format);
		long dif = GeneralUtils.daysBetween(date, new Date(
				System.currentTimeMillis()));
		String TimeStr = GeneralUtils.getFormatedTime(context, date);
		if (dif == 0) {
			return TimeStr;
		} else if (dif == 1) {
			return context.getString(R.string.yesterday) + ", " + TimeStr;
		} else if (dif > 1) {
			String currentDate = GeneralUtils.getCurrentDate(context, date, dateFormat).toString();
			return currentDate + ", " + TimeStr;
		}

		return TimeStr;
	}
	
	private void setDialog(final SmsEntry message)
	{
		 // The order of the items fixes the meaning of which in onClick: 0 copies and 1 deletes.
		 CharSequence[] items = {context.getString(R.string.copy),context.getString(R.string.delete)};
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setItems(items, new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			  switch (which) {
			    case 0:
			    	PicoUtils.copyToClipBoard(message.message);
					break;
				case 1:
					// Removal goes through SmsTable only, and this adapter's list is not changed
					// here.
					SmsTable.getInstance().removeSms(message);
					break;
				default:
					break;
				}
		    dialog.cancel();
		     
		  }
		 });
		 AlertDialog alert = builder.create();
		 alert.show();
	}
}
