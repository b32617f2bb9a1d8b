/*
 * Binds chat contacts into rows of BaseContactListAdapter, using its inherited inflater, row list
 * currentContectList, photo loader, list view and item click listener; a null entry in the row
 * list is a letter header for the entry after it. The ticked JIDs live in mucContacts, which taps
 * toggle, setMucContacts replaces and getMucContacts hands out as the same list object.
 * xmppListPosition is static, so every adapter shares it: a tap stores the list's first visible
 * row there, and resetXmppListPosition sets it back to -1.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat contacts by name, with letter headers, for picking a chat partner or a group's
 * participants. In selection mode a tap ticks or unticks the contact (getMucContacts holds the
 * ticked JIDs); otherwise a tap goes to the item click listener. In remove mode the preselected
 * JIDs (a group's members, the open chat) are left out; else they start ticked.
 */
public class XMPPContactListAdapter extends BaseContactListAdapter {

	public interface SelectedContactsListener {
		void onSelect(int selectedContactsSize);
	}

	/** The row to show again after a refresh; -1: none. */
	public static int xmppListPosition = -1;

	/**
	 * Drawable used when a contact has no image bytes, is no group and has no native photo id
	 * above zero.
	 */
	private final int defaultPic;
	private final boolean select;
	private List<String> mucContacts = new ArrayList<String>();
	private SelectedContactsListener selectedContactsListener;

	public XMPPContactListAdapter(Context context, List<XMPPContact> contacts, int defaultPic, boolean select,
								  String[] preselected, boolean removeMode, ListView listView) {
		// The filtering is a static call inside the super arguments, since nothing may run before
		// super().
		super(context, withoutRemoved(contacts, preselected, removeMode), FILTER_NAME_AND_NUMBER, new PhotoLoderNative(), listView);
		this.defaultPic = defaultPic;
		this.select = select;
		// In remove mode the preselected JIDs were dropped from the rows, so they are not ticked.
		if (preselected != null && !removeMode) {
			mucContacts.addAll(Arrays.asList(preselected));
		}
	}

	private static List<XMPPContact> withoutRemoved(List<XMPPContact> contacts, String[] preselected, boolean removeMode) {
		// Without filtering, the caller's list itself is passed on.
		if (!removeMode || preselected == null) {
			return contacts;
		}
		List<String> removed = Arrays.asList(preselected);
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		for (XMPPContact contact : contacts) {
			if (!removed.contains(contact.jid)) {
				list.add(contact);
			}
		}
		return list;
	}

	public static void resetXmppListPosition() {
		xmppListPosition = -1;
	}

	public List<String> getMucContacts() {
		return mucContacts;
	}

	/**
	 * The given list is used as is, so later taps change the caller's list; the redraw updates
	 * every checkbox.
	 */
	public void setMucContacts(List<String> mucContacts) {
		this.mucContacts = mucContacts;
		notifyDataSetChanged();
	}

	public void setSelectedContactsListener(SelectedContactsListener listener) {
		selectedContactsListener = listener;
	}

	@Override
	public String getName(Object item) {
		return ((XMPPContact) item).getName();
	}

	@Override
	public List<String> getPhones(Object item) {
		return null;
	}

	@Override
	public String getSinglePhones(Object item) {
		XMPPContact contact = (XMPPContact) item;
		// The E.164 form wins when present; with jidE164 null, the jid is used.
		return contact.jidE164 != null ? contact.jidE164 : contact.jid;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.contact_list_item), parent, false);
		}
		final XMPPContact contact = (XMPPContact) currentContectList.get(position);
		boolean header = contact == null;
		view.setEnabled(!header);
		view.findViewById(R.id.contact_layout).setVisibility(header ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.header_layout).setVisibility(header ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.contact_list_row_call_btn).setVisibility(View.GONE);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_select_cb);
		// A header needs a contact right after it with a non-empty name, since that name's first
		// letter becomes the header.
		if (header) {
			// the letter of the next entry's name
			String name = getName(currentContectList.get(position + 1));
			((TextView) view.findViewById(R.id.text_header)).setText(name.substring(0, 1).toUpperCase());
			checkBox.setVisibility(View.GONE);
			// Clears a listener left on a reused view, so tapping a header does nothing.
			view.setOnClickListener(null);
			return view;
		}
		highLlightText(contact.getName() == null ? contact.jid : contact.getName(), (TextView) view.findViewById(R.id.text));
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (contact.getImageByte() != null) {
			icon.setImageBitmap(BitmapFactory.decodeByteArray(contact.getImageByte(), 0, contact.getImageByte().length));
		} else if (contact.isGroup) {
			icon.setImageResource(R.drawable.img_group_picture);
		} else if (contact.cmmsData.nativePhotoId > 0) {
			mPhotoLoader.loadPhoto(icon, contact.cmmsData.nativePhotoId);
		} else {
			icon.setImageResource(defaultPic);
		}
		view.findViewById(R.id.xmpp_contact_iv).setVisibility(View.INVISIBLE);
		checkBox.setVisibility(select ? View.VISIBLE : View.GONE);
		// Set on every bind, as a reused row may still show another contact's tick.
		checkBox.setChecked(mucContacts.contains(contact.jid));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listView != null) {
					xmppListPosition = listView.getFirstVisiblePosition();
				}
				if (select) {
					// remove returns false when the JID was not ticked, which then adds it:
					// tapping "a" turns [] into [a], and tapping again turns it back into [].
					if (!mucContacts.remove(contact.jid)) {
						mucContacts.add(contact.jid);
					}
					notifyDataSetChanged();
					if (selectedContactsListener != null) {
						selectedContactsListener.onSelect(mucContacts.size());
					}
				} else if (onCreateItemClickListener != null) {
					// Only the view and position carry meaning; the parent is null and the id 0.
					onCreateItemClickListener.onItemClick(null, v, position, 0);
				}
			}
		});
		return view;
	}
}
