/*
 * Turns a list of contact objects into the rows a ListView shows, with null entries serving as
 * letter headers, and rebuilds that row list whenever the search filter changes. Subclasses supply
 * each item's name and numbers and build the views. The base class uses those to filter, to
 * highlight the filter text and to fill the long-press menu of numbers. Row positions count the
 * headers, so positions passed to the listeners index currentContectList, not the source list.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.ui.ACMenuItem;
import com.oblezo.android.pico.ui.ACOnMenuClickListener;
import com.oblezo.android.pico.ui.IACPopupMenu;
import com.oblezo.android.pico.ui.TextWithHighlighting;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact list by name with a letter header (a null entry) before each new first letter. The
 * search filter keeps the entries whose name (with FILTER_NAME_AND_NUMBER, or a number) holds the
 * filter text, and the match is highlighted.
 */
public abstract class BaseContactListAdapter extends BaseAdapter {

	public static final int FILTER_NAME = 0;
	public static final int FILTER_NAME_AND_NUMBER = 1;

	public interface ListOnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public interface ListOnCreateContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, View view, int position);
	}

	protected final Context context;
	protected final LayoutInflater mInflater;
	/**
	 * Holds the source items plus the null header markers; getCount, getItem and the position in
	 * showPopup all refer to this list.
	 */
	protected List<Object> currentContectList = new ArrayList<Object>();
	protected final PhotoLoderNative mPhotoLoader;
	protected final ListView listView;
	protected ListOnCreateContextMenuListener onCreateContextMenuListener;
	protected ListOnItemClickListener callButtonClickListener;
	protected ListOnItemClickListener onCreateItemClickListener;

	private final List<?> contacts;
	private final int filterType;
	private String searchFilter = "";

	public BaseContactListAdapter(Context context, List<?> list, int filterType, PhotoLoderNative photoLoader, ListView listView) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.contacts = list;
		this.filterType = filterType;
		this.mPhotoLoader = photoLoader;
		this.listView = listView;
		// This runs during construction, so the subclass's getName is called before the subclass's
		// own fields are set and must work from the item alone.
		setSearchFilter("");
	}

	public abstract String getName(Object item);

	public abstract List<String> getPhones(Object item);

	public abstract String getSinglePhones(Object item);

	/**
	 * Keeps the entries that match the filter ("" keeps all), with their letter headers.
	 */
	public void setSearchFilter(String filter) {
		searchFilter = filter == null ? "" : filter;
		// Name matching ignores case because both sides are lower-cased; numberMatches uses the
		// filter exactly as given.
		String lower = searchFilter.toLowerCase();
		currentContectList = new ArrayList<Object>();
		String letter = null;
		for (Object item : contacts) {
			String name = getName(item) == null ? "" : getName(item);
			if (!name.toLowerCase().contains(lower) && !numberMatches(item)) {
				continue;
			}
			// A header is added only when the upper-cased first letter differs from the previous
			// one, so the source must be sorted by name to get one header per letter. For example,
			// "anna", "Ben", "bob" give [null, anna, null, Ben, bob]. An empty name gets no header
			// and leaves the current letter unchanged.
			String first = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
			if (!first.isEmpty() && !first.equals(letter)) {
				currentContectList.add(null);
				letter = first;
			}
			currentContectList.add(item);
		}
		notifyDataSetChanged();
	}

	private boolean numberMatches(Object item) {
		// With FILTER_NAME, or with an empty filter, numbers are never checked; an empty filter
		// already matches every name.
		if (filterType != FILTER_NAME_AND_NUMBER || searchFilter.isEmpty()) {
			return false;
		}
		List<String> phones = getPhones(item);
		// A null list from getPhones makes this fall back to the single number from
		// getSinglePhones.
		if (phones == null) {
			String phone = getSinglePhones(item);
			return phone != null && phone.contains(searchFilter);
		}
		for (String phone : phones) {
			if (phone.contains(searchFilter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the text with the search filter highlighted.
	 */
	protected void highLlightText(String text, TextView textView) {
		// The method passes the text as shown, a lower-cased copy, and the filter lower-cased, so
		// differences in case do not stop a match.
		TextWithHighlighting highlighting = new TextWithHighlighting(text, text.toLowerCase());
		highlighting.setForeColor(context.getResources().getColor(R.color.smart_dialer_text_name_selected_color));
		highlighting.setBackColor(context.getResources().getColor(R.color.smart_dialer_text_name_background_selected_color));
		highlighting.setSearchText(searchFilter.toLowerCase());
		highlighting.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
		highlighting.highlightText();
		textView.setText(highlighting.getSpanned());
	}

	/**
	 * A menu of the contact's numbers (long press); choosing one is as a tap on the call button of
	 * that contact's row.
	 */
	protected void showPopup(final SyncContact contact) {
		// indexOf uses SyncContact.equals, so any object with the same contact id finds the row.
		final int position = currentContectList.indexOf(contact);
		// getChildAt counts only the visible children, so the first visible position is
		// subtracted. A row scrolled off screen gives null, and then no menu is shown.
		View anchor = listView == null || position < 0 ? null : listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (anchor == null) {
			return;
		}
		IACPopupMenu popup = IACPopupMenu.create(context, anchor);
		int id = 0;
		for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
			// Item ids run 0, 1, 2 in the order of getPhones, and the order argument is one higher
			// than the id. The listener receives the id as the phone's index.
			popup.addMenu(0, id++, id, phone.getNumber());
		}
		popup.setOnMenuItemClickListener(new ACOnMenuClickListener() {
			@Override
			public boolean onMenuItemClick(ACMenuItem item) {
				if (callButtonClickListener == null) {
					return false;
				}
				// The parent and view are passed as null, so the listener has only the position
				// and the id.
				callButtonClickListener.onItemClick(null, null, position, item.getItemId());
				return true;
			}
		});
		popup.show();
	}

	public List<?> getContectList() {
		return currentContectList;
	}

	public void setonCreateItemClickListener(ListOnItemClickListener listener) {
		onCreateItemClickListener = listener;
	}

	public void setCallButtonClickListener(ListOnItemClickListener listener) {
		callButtonClickListener = listener;
	}

	public PhotoLoderNative getPhotoLoader() {
		return mPhotoLoader;
	}

	@Override
	public int getCount() {
		return currentContectList.size();
	}

	@Override
	public Object getItem(int position) {
		return currentContectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change whenever the filter rebuilds the list.
		return position;
	}

	/**
	 * Subclasses build their rows; this one gives back the view it got.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
