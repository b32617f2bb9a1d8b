/*
 * Fills the recent-chats list from a list of XMPPContact entries, one recycled row per entry. Each
 * row reads the partner's last message from the messages table and asks the roster whether the
 * partner is typing, at draw time, so any redraw shows the current state of those stores.
 * setListItems swaps in a new list and restores a scroll position kept in a static field, so a
 * newly created screen can return to where the previous one stood; resetListPosition sends it back
 * to the top. Pictures come from the contact's stored bytes, a fixed group drawable, or the native
 * photo loader, which the screen reaches through getPhotoLoader.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

import java.util.Date;
import java.util.List;

/**
 * The recent chats: one row per chat partner or group with its picture, name (and unread count),
 * its last message (or "typing") and that message's time; a tap opens the conversation.
 */
public class XMPPGeneralMessageListAdapter extends BaseAdapter {

	/** The first row shown when the list is refreshed; kept across the screen's instances. */
	private static int listPosition;

	private final Context context;
	private final ListView listView;
	private final PhotoLoderNative photoLoader = new PhotoLoderNative();
	private List<XMPPContact> contacts;

	public XMPPGeneralMessageListAdapter(Context context, List<XMPPContact> contacts, ListView listView) {
		this.context = context;
		this.contacts = contacts;
		this.listView = listView;
	}

	public static void resetListPosition() {
		listPosition = 0;
	}

	/** Shows these chats (filter: the search text they were chosen by) and keeps the scroll position. */
	public void setListItems(List<XMPPContact> contacts, String filter) {
		// The position is read only when this adapter is already the list's adapter; on the first
		// call the list shows another adapter or none, so the position saved by an earlier
		// instance is kept.
		if (listView != null && listView.getAdapter() == this) {
			listPosition = listView.getFirstVisiblePosition();
		}
		this.contacts = contacts;
		notifyDataSetChanged();
		// The saved position is applied only if it lies inside the new list; for example, a saved
		// 12 with 5 chats leaves the list where notifyDataSetChanged put it.
		if (listView != null && listPosition < contacts.size()) {
			listView.setSelection(listPosition);
		}
	}

	public PhotoLoderNative getPhotoLoader() {
		return photoLoader;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it does not follow a chat when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; every field below is set again on each call, so nothing
		// from the previous chat remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sms_list_row, parent, false);
		}
		final XMPPContact contact = contacts.get(position);
		// Without a stored name, the name is taken from the JID through XMPPAdapter; with 3 unread
		// messages a chat "Ana" shows as "Ana (3)".
		String name = contact.getName() == null ? XMPPAdapter.getInstance().getNameFromJid(contact.getJID()) : contact.getName();
		((TextView) convertView.findViewById(R.id.sms_name_tv)).setText(contact.unread > 0 ? name + " (" + contact.unread + ")" : name);

		// The last message is read from the table on each draw instead of being cached in the
		// contact.
		XMPPMessage last = XMPPMessagesTable.getInstance().getLastMessage(contact.getJID());
		TextView messageTv = (TextView) convertView.findViewById(R.id.sms_message_tv);
		// Typing takes precedence over the last message text; the time still shows the last
		// message's time.
		if (XMPPAdapter.getInstance().getContactRoster().isContactTyping(contact.getJID())) {
			messageTv.setText(R.string.typing);
		} else {
			messageTv.setText(last == null ? "" : last.body);
		}
		((TextView) convertView.findViewById(R.id.sms_time_tv)).setText(last == null ? ""
				: DateFormat.format(context.getString(R.string.date_format), new Date(last.createTime)));

		ImageView photo = (ImageView) convertView.findViewById(R.id.sms_contact_iv);
		// Picture order: stored image bytes first, then the group drawable for groups, then the
		// native photo by the contact's nativePhotoId.
		byte[] image = contact.getImageByte();
		if (image != null) {
			photo.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		} else if (contact.isGroup) {
			photo.setImageResource(R.drawable.img_group_picture);
		} else {
			photoLoader.loadPhoto(photo, contact.cmmsData.nativePhotoId);
		}

		// The listener is set again on each bind so it holds the contact of the row's current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, XMPPConversationActivity.class)
						.putExtra(BaseToolbarActivity.JID, contact.getJID()));
			}
		});
		return convertView;
	}
}
