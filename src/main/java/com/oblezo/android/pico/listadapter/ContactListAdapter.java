/*
 * Binds contact rows and letter-header rows on top of BaseContactListAdapter, reading
 * currentContectList, where a null entry stands for a header. getView lets the base class run,
 * then gets or builds a row tagged with a ViewHolder. It shows either the contact part
 * (highlighted name, photo by photoId, XMPP marker, click, long-click and context-menu hooks) or
 * the header part (the first letter of the next entry's name). Click and context-menu hooks
 * forward the row position to listener fields held by the base class, only when those are set.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.List;

public class ContactListAdapter extends BaseContactListAdapter {

	private static final String TAG = "ContactListAdapter";
	/**
	 * Fixed in the constructor; when false, this adapter never attaches a click listener to the
	 * call button.
	 */
	private boolean enableCallButton = false;

	public ContactListAdapter(Context context, List<SyncContact> contactList, int contactFilterType,
			boolean enableCallButton, ListView listView) {
		super(context, contactList, contactFilterType, new PhotoLoderNative(), listView);
		this.enableCallButton = enableCallButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The base result is discarded; this method builds and returns its own row below.
		super.getView(position, convertView, parent);

		View view = getHolder(convertView, position);

		ViewHolder holder = (ViewHolder) view.getTag();

		// A null entry marks a section header row
		boolean isHeaderSinglePhone = false;
		if (currentContectList.get(position) == null)
			isHeaderSinglePhone = true;

		// Header rows are disabled and below lose their click and context-menu listeners, since a
		// recycled view may still carry a contact row's listeners.
		view.setEnabled(!isHeaderSinglePhone);

		if (!isHeaderSinglePhone) {
			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			holder.contactDivider.setVisibility(View.VISIBLE);

			highLlightText(((SyncContact) currentContectList.get(position)).displayName, holder.text);

			// The photo is looked up by the contact's photoId through the PhotoLoderNative passed
			// to the base constructor.
			mPhotoLoader.loadPhoto(holder.icon, Long.valueOf(((SyncContact) currentContectList.get(position)).photoId));

			// Each listener captures position, so all of them are set again on every bind to match
			// the row now shown.
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					if (onCreateContextMenuListener != null)
						onCreateContextMenuListener.onCreateContextMenu(menu, v, position);

				}
			});

			if (enableCallButton) {
				holder.callButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callButtonClickListener != null)
							callButtonClickListener.onItemClick(null, v, position, 0);
					}
				});
			}

			String xmppJid = ((SyncContact) currentContectList.get(position)).xmppJid;

			// INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not
			// a contact has a jid.
			if ((xmppJid != null) && !xmppJid.equals("")) {

				holder.xmppIv.setVisibility(View.VISIBLE);
			} else
				holder.xmppIv.setVisibility(View.INVISIBLE);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A click is forwarded only when the contacts permission is granted and a
					// listener is set; otherwise it is only logged.
					if (PermissionManager.getInstance().checkPermission(PermissionManagerType.CONTACTS)
							&& onCreateItemClickListener != null) {
						onCreateItemClickListener.onItemClick(null, v, position, 0);
					} else {
						Log.e(TAG, "Contact permission disabled or null");
					}
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showPopup((SyncContact) currentContectList.get(position));
					// Returning false leaves the long press unconsumed, so the context menu
					// listener can still run after the popup.
					return false;
				}
			});
		} else {
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.contactDivider.setVisibility(View.GONE);

			view.setOnCreateContextMenuListener(null);

			view.setOnClickListener(null);


				// The letter comes from the entry after the header, so a header must be followed
				// by a contact with a non-empty name; e.g. a header before "anna" shows "A".
				String headerSingleText = ((SyncContact) currentContectList.get(position + 1)).displayName.substring(0, 1);
				headerSingleText = headerSingleText.toUpperCase();
				holder.textHeader.setText(headerSingleText);

			if (PicoUtils.getStringBoolean(R.string.show_contact_list_index_background)) {
				holder.textHeaderLayout.setBackgroundResource(R.drawable.contact_list_index_background);
				holder.lineIv.setVisibility(View.VISIBLE);
				// With the index background enabled the method returns here, skipping the color
				// branch.
				return view;
			} else {
				String headerBackgroundColor = context.getString(R.color.contact_list_header);
				// The value "#0" in the color resource selects a transparent background; any other
				// value must parse with Color.parseColor.
				if (!headerBackgroundColor.equals("#0"))
					holder.textHeaderLayout.setBackgroundColor(Color.parseColor(headerBackgroundColor));
				else
					holder.textHeaderLayout.setBackgroundColor(Color.TRANSPARENT);
				holder.lineIv.setVisibility(View.GONE);
			}

		}

		return view;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		public Button callButton;
		public ImageView xmppIv;
		public LinearLayout detailsLL;
		public TextView textHeader;
		public TextView text;
		public ImageView icon;
		public LinearLayout headerLayout;
		public LinearLayout textHeaderLayout;
		public LinearLayout contactDivider;
		public LinearLayout contactLayout;
		public ImageView lineIv;
	}

	/**
	 * Inflates and tags a new row only when convertView is null; a recycled view is returned as is
	 * and must already carry the ViewHolder tag.
	 */
	private View getHolder(View convertView, final int position) {
		View view = convertView;
		if (view == null) {

			view = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.contact_list_item), null);
			ViewHolder holder = new ViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.callButton = (Button) view.findViewById(R.id.contact_list_row_call_btn);
			holder.xmppIv = (ImageView) view.findViewById(R.id.xmpp_contact_iv);
			holder.detailsLL = (LinearLayout) view.findViewById(R.id.contact_list_row_details_ll);
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.textHeader = (TextView) view.findViewById(R.id.text_header);
			holder.textHeaderLayout = (LinearLayout) view.findViewById(R.id.text_header_layout);
			holder.contactLayout = (LinearLayout) view.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
			holder.lineIv = (ImageView) view.findViewById(R.id.line_header_layout);
			holder.contactDivider = (LinearLayout) view.findViewById(R.id.contact_list_divider);
			view.setTag(holder);

		}

		return view;
	}

	@Override
	public String getName(Object item) {
		return ((SyncContact) item).displayName;
	}

	@Override
	public List<String> getPhones(Object item) {
		// Supplies no phone list (null) and an empty single phone to the base class.
		return null;
	}

	@Override
	public String getSinglePhones(Object item) {
		return "";
	}
}
